/*
 * Keeps a list of CheckableItem entries inside an ItemHost and manages their checked state in
 * three modes. Type 1 tracks a single selected index. Type 2 lets each item be checked on its own.
 * Type 3 is accepted only when implicit, reports the focused item as the selection and fires a
 * screen command when an item is activated. Key presses (FIRE, or digits 1–9) and the shared
 * check/uncheck commands all lead to setSelectedIndex, which updates the items, moves or defers
 * focus and triggers a repaint. applyStyle makes the group its own command handler, and commands
 * it does not recognize go to itemListener when that is non-null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends ItemHost implements CommandHandler {
    public static Command checkCommand;
    public static Command uncheckCommand;
    /**
     * Index of the item chosen in single-choice modes, or -1 when none is chosen; in multiple mode
     * it is never updated.
     */
    private int selectedIndex = -1;
    /**
     * True only for type 2; it makes setSelectedIndex act on one item alone and makes
     * getSelectedIndex report -1.
     */
    private boolean multiple;
    public int choiceType;
    private boolean implicit;
    /**
     * Fired on activation in implicit mode and handled like checkCommand in onItemCommand; when
     * null, ListScreen.okCommand2 is fired in its place.
     */
    private Command defaultCommand;
    private CommandHandler itemListener;

    public ChoiceGroup(String label, int choiceType, Localizer localizer) {
        // Passes implicit as false, so calling this with type 3 throws IllegalArgumentException.
        this(label, choiceType, new String[0], null, localizer, false);
    }

    public ChoiceGroup(String label, int choiceType, String[] labels, Image[] image, Localizer localizer, boolean implicit) {
        // createItems runs before the superclass constructor, so a label/image length mismatch
        // fails before any host state exists.
        this(label, choiceType, ChoiceGroup.createItems(labels, image, choiceType, localizer), localizer, implicit);
    }

    public ChoiceGroup(String label, int choiceType, CheckableItem[] items, Localizer localizer, boolean implicit) {
        super(label, false, localizer, -1);
        // Type 1 needs no flags; any other type, such as 3 without implicit or 0, throws.
        if (choiceType != 1) {
            if (choiceType == 2) {
                this.multiple = true;
            } else if (choiceType == 3 && implicit) {
                this.implicit = true;
                focusPending = true;
            } else {
                throw new IllegalArgumentException();
            }
        }
        this.choiceType = choiceType;
        // A null array gives an empty group; items appended here get no localizer, so no per-item
        // style is applied.
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                this.append(items[i]);
            }
        }
    }

    public static CheckableItem[] createItems(String[] label, Image[] image, int choiceType, Localizer localizer) {
        // Images are optional, but when given there must be one per label; for example, 3 labels
        // with 2 images throw.
        if (image != null && image.length != label.length) {
            throw new IllegalArgumentException();
        }
        CheckableItem[] result = new CheckableItem[label.length];
        for (int i = 0; i < label.length; ++i) {
            Image img = null;
            if (image != null) {
                img = image[i];
            }
            result[i] = new CheckableItem(label[i], img, choiceType, localizer);
        }
        return result;
    }

    public CheckableItem getItem(int index) {
        return (CheckableItem)super.items.get(index);
    }

    public int append(String label, Image image, Localizer localizer) {
        return this.append(new CheckableItem(label, image, this.choiceType, localizer), localizer);
    }

    public int append(CheckableItem item) {
        return this.append(item, null);
    }

    /**
     * Returns the new item's position, so a group that already holds 2 items returns 2. In type 1,
     * an item that arrives already selected takes over the selection and clears the earlier one.
     */
    public int append(CheckableItem item, Localizer localizer) {
        this.add(item);
        if (localizer != null) {
            item.applyStyle(localizer);
        }
        int result = super.items.size() - 1;
        if (this.choiceType == 1 && item.selected) {
            if (this.selectedIndex != -1) {
                this.getItem(this.selectedIndex).setSelected(false);
            }
            this.selectedIndex = result;
        }
        return result;
    }

    public boolean isSelected(int index) {
        CheckableItem item = (CheckableItem)super.items.get(index);
        return item.selected;
    }

    /**
     * In implicit mode the focused index wins over the stored selection, so moving focus alone
     * changes the result.
     */
    public int getSelectedIndex() {
        if (this.multiple || super.items.size() == 0) {
            return -1;
        }
        if (this.implicit && this.focusedIndex != -1) {
            return this.focusedIndex;
        }
        return this.selectedIndex;
    }

    /**
     * In single-choice modes a request to deselect is ignored. Otherwise the old item is cleared
     * before the new one is marked, which keeps at most one tracked selection. Focus is moved at
     * once when the layout is valid and focused; when valid but unfocused, it is deferred through
     * focusPending and focusIndex.
     */
    public void setSelectedIndex(int elementNum, boolean selected) {
        if (this.multiple) {
            CheckableItem item = (CheckableItem)super.items.get(elementNum);
            item.setSelected(selected);
        } else {
            if (!selected) {
                return;
            }
            if (this.selectedIndex != -1) {
                ((CheckableItem)super.items.get(this.selectedIndex)).setSelected(false);
            }
            CheckableItem item2 = (CheckableItem)super.items.get(elementNum);
            item2.setSelected(true);
            this.selectedIndex = elementNum;
            if (this.valid) {
                if (this.focused) {
                    this.focus(elementNum, item2, 0);
                } else {
                    focusPending = true;
                    super.focusIndex = elementNum;
                }
            }
        }
        // The repaint is requested only on the first change after a layout, because valid is
        // cleared here.
        if (this.valid) {
            this.valid = false;
            this.repaint();
        }
    }

    public String getDefaultStyleName() {
        return "choicegroup";
    }

    public boolean handleKeyPressed(int keyCode, int action) {
        if (super.items.size() == 0) {
            return super.handleKeyPressed(keyCode, action);
        }
        // The superclass handles the key first, and only keys it leaves unconsumed are treated as
        // selection keys.
        boolean done = super.handleKeyPressed(keyCode, action);
        if (!done) {
            // KEY_NUM5 is excluded so that a 5 key reported as FIRE falls through to the digit
            // branch and selects index 4 instead of the focused item.
            if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.focusedIndex != -1) {
                if (this.multiple) {
                    CheckableItem item = (CheckableItem)this.focusedItem;
                    item.toggle();
                } else {
                    this.setSelectedIndex(this.focusedIndex, true);
                }
                // Change notification is skipped for type 3 and when the group is not on a
                // FormScreen.
                if (this.choiceType != 3 && this.getScreen() instanceof FormScreen) {
                    this.notifyChanged();
                }
                if (this.implicit) {
                    ScreenCanvas screen = this.getScreen();
                    if (screen != null) {
                        Command cmd = this.defaultCommand;
                        if (cmd == null) {
                            cmd = ListScreen.okCommand2;
                        }
                        screen.fireCommand(cmd);
                    }
                }
                return true;
            }
            // Number keys 1..9 select the matching item directly
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                // Maps KEY_NUM1 to index 0; for example, KEY_NUM3 selects index 2. When that index
                // is past the last item, the key is not consumed.
                int index = keyCode - Canvas.KEY_NUM1;
                if (index < super.items.size()) {
                    CheckableItem item2 = this.getItem(index);
                    // Items whose appearanceMode is 0 are not selected, yet the key is still
                    // reported as consumed.
                    if (item2.appearanceMode != 0) {
                        this.setSelectedIndex(index, true);
                        if (this.implicit) {
                            ScreenCanvas screen2 = this.getScreen();
                            if (screen2 != null) {
                                Command cmd2 = this.defaultCommand;
                                if (cmd2 == null) {
                                    cmd2 = ListScreen.okCommand2;
                                }
                                screen2.fireCommand(cmd2);
                            }
                        } else {
                            this.notifyChanged();
                        }
                    }
                    return true;
                }
            }
        }
        return done;
    }

    /**
     * For type 2, adds the shared check and uncheck commands. Each is rebuilt only when the
     * localized label is a different String instance from the current label, and the rebuilt
     * command replaces the static one for every group.
     */
    public void applyStyle(Localizer localizer) {
        super.applyStyle(localizer);
        if (this.choiceType == 2) {
            String s = Strings.getString(175);
            if (s != ChoiceGroup.checkCommand.getLabel()) {
                ChoiceGroup.checkCommand = new Command(s, Command.ITEM, 9);
            }
            s = Strings.getString(59);
            if (s != ChoiceGroup.uncheckCommand.getLabel()) {
                ChoiceGroup.uncheckCommand = new Command(s, Command.ITEM, 10);
            }
            this.addCommand(ChoiceGroup.checkCommand);
            this.addCommand(ChoiceGroup.uncheckCommand);
        }
        // Routes this group's item commands to onItemCommand below.
        this.commandHandler = this;
    }

    /**
     * Check and the default command both select the focused item. Uncheck calls setSelectedIndex
     * with false, which changes state only in multiple mode; nothing happens when no item has
     * focus.
     */
    public void onItemCommand(Command cmd, Component component) {
        if (cmd == ChoiceGroup.checkCommand || cmd == this.defaultCommand) {
            if (this.focusedIndex != -1) {
                this.setSelectedIndex(this.focusedIndex, true);
                if (this.choiceType != 3 && this.getScreen() instanceof FormScreen) {
                    this.notifyChanged();
                }
            }
        } else if (cmd == ChoiceGroup.uncheckCommand) {
            if (this.focusedIndex != -1) {
                this.setSelectedIndex(this.focusedIndex, false);
                if (this.choiceType != 3 && this.getScreen() instanceof FormScreen) {
                    this.notifyChanged();
                }
            }
        } else if (this.itemListener != null) {
            this.itemListener.onItemCommand(cmd, component);
        }
    }

    static {
        // Created before any instance, so applyStyle can always compare against existing labels.
        ChoiceGroup.checkCommand = new Command(Strings.getString(175), Command.ITEM, 9);
        ChoiceGroup.uncheckCommand = new Command(Strings.getString(59), Command.ITEM, 9);
    }
}
