import java.util.Vector;

/**
 * A growable list of objects (commands, components, rows, pages...), kept in a Vector.
 */
public class CommandList {

    private final Vector elements;

    public CommandList() {
        elements = new Vector();
    }

    public CommandList(int capacity) {
        elements = new Vector(capacity);
    }

    public void add(Object element) {
        elements.addElement(element);
    }

    public void insert(int index, Object element) {
        // index may be 0 to size(); anything else throws ArrayIndexOutOfBoundsException.
        elements.insertElementAt(element, index);
    }

    public Object get(int index) {
        return elements.elementAt(index);
    }

    public Object elementAt(int index) {
        return elements.elementAt(index);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public Object removeAt(int index) {
        Object element = elements.elementAt(index);
        elements.removeElementAt(index);
        return element;
    }

    /**
     * Removes only the first element equal to the argument; returns false when there is none.
     */
    public boolean remove(Object element) {
        return elements.removeElement(element);
    }

    public int indexOf(Object element) {
        return elements.indexOf(element);
    }

    public boolean contains(Object element) {
        return elements.contains(element);
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.removeAllElements();
    }

    public Object[] toArray() {
        return toArray(new Object[elements.size()]);
    }

    /**
     * Fills the given array, which must hold at least size() elements, and returns it, so callers
     * can cast the result to the array's own type.
     */
    public Object[] toArray(Object[] a) {
        // A shorter array throws. In a longer one, entries past size() keep their old values.
        elements.copyInto(a);
        return a;
    }
}
