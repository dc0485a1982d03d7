import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class SelectList extends BaseCanvas {
    /** {@linkplain Command} that represents the button click associated with selection of the current list item. */
    public static Command selectCommand = new Command(LocalizedStrings.getString(53), Command.ITEM, 3);

    /**
     * Starts as the shared static command. removeCommand clears it.
     */
    private Command defaultCommand = SelectList.selectCommand;

    /** Selection mode: one of the defined {@linkplain Choice} constants. */
    private int selectionMode;

    /** Inner list implementation. */
    private ChoiceGroup listCore;

    public SelectList(final String title, final int type, final PropertyTable externs) {
        // Always starts empty and in IMPLICIT mode, whatever type is passed.
        this(title, Choice.IMPLICIT, new String[0], new Image[0], externs);
    }

    /**
     * Construct a new selection list from row names and icons.
     */
    private SelectList(final String title, final int type, final String[] rowNames, final Image[] rowIcons, final PropertyTable externs) {
        this(title, type, ChoiceGroup.createItems(rowNames, rowIcons, type, externs), externs);
    }

    /**
     * Construct a selection list containing the specified elements.
     * @param mode          one of {@link Choice#EXCLUSIVE}, {@link Choice#MULTIPLE} or {@link Choice#IMPLICIT}
     * @param entries       the list rows
     *
     * @throws IllegalArgumentException if mode is not one of the declared constants
     */
    private SelectList(final String title, final int mode, final SelectableItem[] entries, final PropertyTable externs) {
        super(title, externs, false);
        // Checked after super has run. Any other mode throws IllegalArgumentException.
        if (mode != Choice.EXCLUSIVE && mode != Choice.MULTIPLE && mode != Choice.IMPLICIT) {
            throw new IllegalArgumentException();
        }

        selectionMode = mode;

        // Update our generic implicit selection command
        final String selectString = LocalizedStrings.getString(53);
        if (selectString != SelectList.selectCommand.getLabel()) {
            // selectCommand is static and shared. Replacing it changes the command seen by lists
            // built later, while existing lists keep the one they already hold.
            SelectList.selectCommand = new Command(selectString, Command.ITEM, 3);
            defaultCommand = SelectList.selectCommand;
        }

        listCore = new ChoiceGroup(null, selectionMode, entries, externs, true);
        listCore.active = true;
        listCore.owner = this;
        listCore.expand = true;

        // Bind the inner list to this page's display
        content = listCore;
    }

    /**
     * Appends a row with the given text.
     * @return list row index
     */
    public final int append(final String txt, final Image icon, final PropertyTable externs) {
        final SelectableItem row = new SelectableItem(txt, icon, selectionMode, externs);
        final int i = listCore.append(row);
        // Only the row at index 0 sets up the command, so this runs once each time the list goes
        // from empty to non-empty. IMPLICIT lists add the default command unless removeCommand
        // cleared it. Other modes show the inner list's own command.
        if (i == 0) {
            // The first row added sets up the selection command
            if (selectionMode == Choice.IMPLICIT && defaultCommand != null) {
                addCommand(defaultCommand);
            }
            else {
                setCommands(listCore.commands, listCore);
            }
        }
        return i;
    }

    public final int getSelectedIndex() {
        return listCore.getSelectedIndex();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Displayable#removeCommand(javax.microedition.lcdui.Command)
     */
    public final void removeCommand(final Command c) {
        if (c == defaultCommand) {
            // Clearing it stops a later first row from adding the command back.
            defaultCommand = null;
        }
        super.removeCommand(c);
    }

    /* (non-Javadoc)
     * @see BaseCanvas#getCaption()
     */
    protected final String getCaption() {
        return "list";
    }

}
