/*
 * Keeps a most-recent-first list of up to maxSize strings plus a separate current value, and saves
 * and restores both through data streams. setCurrent takes the current value out of the list and
 * add refuses it, while getElements puts it in front of the list.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecentList
{
  private final Vector items;
  private String current;
  private final int maxSize;
  
  public RecentList()
  {
    this(4);
  }
  
  public RecentList(int maxSize)
  {
    this.current = "";
    this.maxSize = maxSize;
    this.items = new Vector(maxSize);
  }
  
  public void setCurrent(String current)
  {
    this.current = current;
    // Only the new value leaves the history; the previous current is not added to it.
    if (this.items.contains(current)) {
      this.items.removeElement(current);
    }
  }
  
  public void add(String value)
  {
    // A null current blocks every add.
    if ((value == null) || (this.current == null) || (value.equals(this.current))) {
      return;
    }
    this.items.removeElement(value);
    // A full list drops its oldest entry. Example with maxSize 4: a, b, c, d plus e gives e, a, b,
    // c; re-adding b to a, b, c, d gives b, a, c, d with no eviction, since the removal shrank the
    // list first.
    if (this.items.size() == this.maxSize) {
      this.items.removeElementAt(this.maxSize - 1);
    }
    this.items.insertElementAt(value, 0);
  }
  
  public String[] getElements()
  {
    Log.log("getElements[...");
    String[] elements = null;
    int i = this.items.size();
    int j = 0;
    // An empty current is left out, so the array is one shorter.
    if ((this.current != null) && (this.current.length() > 0))
    {
      elements = new String[i + 1];
      elements[(j++)] = this.current;
    }
    else
    {
      elements = new String[i];
    }
    for (int k = 0; k < i; k++) {
      elements[(j++)] = ((String)this.items.elementAt(k));
    }
    Log.log("...]");
    return elements;
  }
  
  public void write(DataOutputStream out)
    throws IOException
  {
    int i = this.items.size();
    // the count includes the current entry
    out.writeInt(i + 1);
    // A null current is saved as an empty string.
    out.writeUTF(this.current != null ? this.current : "");
    for (int j = 0; j < i; j++) {
      out.writeUTF((String)this.items.elementAt(j));
    }
  }
  
  public void read(DataInputStream in)
    throws IOException
  {
    // Reads the layout that write saves: a count including current, then current, then count minus
    // one entries. Entries are appended to whatever the list already holds.
    int i = in.readInt() - 1;
    this.current = in.readUTF();
    for (int j = 0; j < i; j++) {
      this.items.addElement(in.readUTF());
    }
  }
}
