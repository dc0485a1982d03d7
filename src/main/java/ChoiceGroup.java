/*
 * Implements a selectable list control on top of ControlBase that holds SelectableItem entries in
 * exclusive, multiple or implicit mode. append and setSelectedIndex keep selectedIndex in step
 * with each item's selected flag, and setItemSelected swaps the per-item select and deselect
 * commands in multiple mode. Digit keys, key releases and commands all lead into setSelectedIndex.
 * They then either send a change notification or, in implicit mode, send the default command
 * (falling back to SelectList.selectCommand) to the owning canvas. Commands the group does not
 * handle itself go to choiceListener, which setDefaultCommand seeds from the previous command
 * handler.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/** 選択肢グループ */
public final class ChoiceGroup extends ControlBase implements CommandHandler {

    /** 項目選択コマンド（複数選択用） */
    private static Command selectCommand =
            new Command(LocalizedStrings.getString(50), Command.ITEM, 9);
    /** 項目解除コマンド（複数選択用） */
    private static Command deselectCommand =
            new Command(LocalizedStrings.getString(55), Command.ITEM, 9);

    /** 排他選択における、選択項目のインデックス */
    private int selectedIndex;
    /** 複数選択可能か否か */
    private boolean multiple;
    /** 選択肢グループのタイプ ({@link Choice} を参照) */
    private int choiceType;
    /** 暗黙の選択を行うか否か */
    private boolean implicit;
    /** カスタムのデフォルトコマンド（暗黙の選択用） */
    private Command defaultCommand;
    /** 自身で処理しないコマンドを転送するハンドラ */
    private CommandHandler choiceListener;

    /**
     * コンストラクタ。
     * @param label ラベル
     * @param choiceType 選択肢グループのタイプ ({@link Choice} を参照)
     * @param items 選択項目一覧
     * @param style スタイル
     */
    public ChoiceGroup(String label, int choiceType, SelectableItem[] items, PropertyTable style) {
        // Passes explicit as false, so this constructor accepts only MULTIPLE and EXCLUSIVE; an
        // IMPLICIT type throws IllegalArgumentException.
        this(label, choiceType, items, style, false);
    }


    /**
     * コンストラクタ。
     * @param label ラベル
     * @param choiceType 選択肢グループのタイプ ({@link Choice} を参照)
     * @param items 選択項目一覧
     * @param style スタイル
     * @param explicit {@link Choice#IMPLICIT} を許可するか否か
     */
    public ChoiceGroup(String label, int choiceType, SelectableItem[] items,
                       PropertyTable style, boolean explicit) {
        super(label, false, style, -1);
        // Only the flags are set here; EXCLUSIVE leaves both multiple and implicit false.
        switch (choiceType) {
            case Choice.MULTIPLE:
                multiple = true;
                break;

            case Choice.EXCLUSIVE:
                break;

            // IMPLICIT is accepted only when explicit is true; otherwise control falls through
            // into default and the constructor throws.
            case Choice.IMPLICIT:
                if (explicit) {
                    implicit = true;
                    // Sets the inherited pendingSelect flag so the selection is applied once the
                    // base class lays the group out.
                    pendingSelect = true;
                    break;
                }

            default:
                throw new IllegalArgumentException();
        }
        // Stored before items are appended, because append reads choiceType to decide on exclusive
        // bookkeeping.
        this.choiceType = choiceType;

        // A null items array yields an empty group.
        if (null != items) {
            for (int i = 0; i < items.length; i++) {
                append(items[i]);
            }
        }
    }


    /**
     * 文字列リスト、イメージリスト、およびスタイルをもとに、コンストラクタに渡すための
     * {@link SelectableItem} 一覧を生成して返す。<p>
     * イメージ一覧 {@code images} の長さは、文字列一覧 {@code labels} の長さと等しくなければならない。
     * @param labels 文字列一覧
     * @param images イメージ一覧
     * @param choiceType 選択肢グループのタイプ ({@link Choice} を参照)
     * @param style スタイル
     */
    protected static SelectableItem[] createItems(String[] labels, Image[] images,
                                                  int choiceType, PropertyTable style) {
        // images may be null, in which case every item is built without an image; otherwise the
        // counts must match, e.g. 3 labels with 2 images throws.
        if (null != images && images.length != labels.length) {
            throw new IllegalArgumentException();
        }
        SelectableItem[] items = new SelectableItem[labels.length];
        for (int i = 0; i < items.length; i++) {
            Image image = null;
            if (null != images) {
                image = images[i];
            }

            items[i] = new SelectableItem(labels[i], image, choiceType, style);
        }

        return items;
    }


    /**
     * 項目を追加する。<p>
     * {@code choiceType} が {@code Choice.EXCLUSIVE} のときに、追加する項目が選択状態の場合は、
     * それまでの選択項目は選択解除される。
     * @param item 追加する項目
     * @return 追加した項目のインデックス
     */
    public final int append(SelectableItem item) {
        // The new item's index is read from the item count right after add, so it is always the
        // last position.
        add(item);

        int index = items.count - 1;
        // In exclusive mode a newly added selected item takes over the selection; e.g. with item 0
        // selected, appending a selected item at 1 clears item 0 and sets selectedIndex to 1.
        if (Choice.EXCLUSIVE == choiceType && item.selected) {
            if (-1 != selectedIndex && index != selectedIndex) {
                SelectableItem oldItem = (SelectableItem) getItem(selectedIndex);
                oldItem.setSelected(false);
            }
            selectedIndex = index;
        }
        // In multiple mode each item gets the commands matching its current state and reports its
        // commands back to this group.
        if (multiple) {
            setItemSelected(item, item.selected);
            item.setListener(this);
        }

        return index;
    }


    /**
     * 単一項目の選択時に、その項目のインデックスを取得する。<p>
     * 複数選択、もしくは項目数 0 の場合は、-1 を返す。
     * @return インデックス
     */
    public final int getSelectedIndex() {
        // Multiple mode and an empty group both give -1, as the doc comment states.
        if (!multiple && 0 != items.count) {
            // In implicit mode the focused item counts as the selection, overriding the stored
            // selectedIndex.
            if (implicit && -1 != focusIndex) {
                return focusIndex;
            }
            return selectedIndex;
        }
        return -1;
    }


    /**
     * 現在選択中の項目のフラグを格納し、選択項目の個数を返す。
     * @param selectedFlags 選択状態として設定する配列
     * @return 選択項目の個数
     * @exception IllegalArgumentException  
     * {@code selectedFlags} の長さが項目数よりも小さい場合にスローされる
     */
    public final int getSelectedFlags(boolean[] selectedFlags) {
        // The array may be longer than the item count; entries past the count are left unchanged.
        if (selectedFlags.length < items.count) {
            throw new IllegalArgumentException();
        }

        SelectableItem[] all = (SelectableItem[]) items.toArray(new SelectableItem[items.count]);
        int xselected = 0;

        for (int i = 0; i < all.length; i++) {
            SelectableItem item = all[i];

            if (!item.selected) {
                // In implicit mode the focused item counts as selected even if its flag is clear;
                // e.g. with 3 items, item 1 selected and focus on 2, the flags become false, true,
                // true and 2 is returned.
                if (implicit && i == focusIndex) {
                    selectedFlags[i] = true;
                    xselected++;
                } else {
                    selectedFlags[i] = false;
                }
            } else {
                selectedFlags[i] = true;
                xselected++;
            }
        }

        return xselected;
    }


    /**
     * 指定の項目を選択する。  
     * {@code choiceType} が {@link Choice#EXCLUSIVE} の場合、他に選択されている項目は選択解除される。
     * @param index インデックス
     * @param selected true の場合選択し、 false の場合は解除する。
     */
    public final void setSelectedIndex(int index, boolean selected) {
        SelectableItem item;

        // In multiple mode selected is applied to the single item, and no other item changes.
        if (multiple) {
            item = (SelectableItem) items.get(index);
            setItemSelected(item, selected);
        } else {
            // 排他選択
            if (!selected) {
                // A single-choice group cannot be left with nothing selected through this method,
                // so a deselect request is ignored.
                return;
            }

            // The previous item is cleared first so at most one item stays selected.
            if (-1 != selectedIndex) {
                SelectableItem oldItem = (SelectableItem) items.get(selectedIndex);
                oldItem.setSelected(false);
            }

            item = (SelectableItem) items.get(index);
            item.setSelected(true);
            selectedIndex = index;
            // 再描画待ちでなければ、選択の反映を保留する
            if (active) {
                if (laidOut) {
                    setItem(index, item, 0);
                } else {
                    pendingSelect = true;
                    pendingIndex = index;
                }
            }
        }

        // Clearing laidOut forces a new layout before the repaint, so the change is shown.
        if (laidOut) {
            // 最新の表示に更新する。
            laidOut = false;
            repaint();
        }

    }


    /** タイプ名を返す。 */
    protected final String getTypeName() {
        return "choicegroup";
    }


    /**
     * 選択肢グループのキーハンドリングを実装する。<p>
     * 数字キーを、対応する項目の選択命令として処理する。
     * {@code choiceType} が {@link Choice#IMPLICIT} のときはデフォルトコマンドを通知し、
     * そうでないときは変更を通知する。
     * @param keyCode キーコード
     * @param keyType キーイベントのタイプ
     */
    protected final boolean handleKey(int keyCode, int keyType) {
        // An empty group leaves all key handling to the base class.
        if (0 == items.count) {
            return super.handleKey(keyCode, keyType);
        }

        boolean consumed = super.handleKey(keyCode, keyType);
        if (!consumed) {
            SelectableItem item = (SelectableItem) focusedItem;

            // Key type 8 with any key code other than 53 is consumed by repainting the focused
            // item, so digit shortcuts below only act on other key types.
            if (8 == keyType && 53 != keyCode && item != null) {
                item.repaint();
                return true;
            }

            // Digits '1' to '9' map to indexes 0 to 8; e.g. '3' selects index 2, if the group has
            // at least 3 items and that item's appearanceMode is not 0.
            if (keyCode >= '1' && keyCode <= '9') {
                int index = keyCode - '1';
                if (index < items.count) {
                    item = (SelectableItem) items.get(index);
                    if (0 != item.appearanceMode) {
                        setSelectedIndex(index, true);
                        // Implicit groups report the choice as a command to the canvas instead of
                        // a change notification.
                        if (implicit) {
                            BaseCanvas canvas = getOwner();
                            if (null != canvas) {
                                Command command = defaultCommand;
                                if (null == command) {
                                    command = SelectList.selectCommand;
                                }

                                canvas.notifyCommand(command);
                            }

                        } else {
                            notifyChanged();
                        }

                        repaint();

                        return true;
                    }
                }
            }
        }

        return consumed;
    }


    /**
     * 項目の選択状態を変更する。<p>
     * {@code choiceType} が {@code Choice#MULTIPLE} のときに、選択/解除コマンドも合わせて変更する。
     * @param item 選択項目
     * @param selected 選択する場合は {@code true}、解除する場合は {@code false}
     */
    private void setItemSelected(SelectableItem item, boolean selected) {
        item.setSelected(selected);

        // In multiple mode a selected item gets selectCommand as its select command and
        // deselectCommand added; a cleared item gets the reverse.
        if (multiple) {
            if (selected) {
                item.setSelectCommand(selectCommand);
                item.addCommand(deselectCommand);
            } else {
                item.setSelectCommand(deselectCommand);
                item.addCommand(selectCommand);
            }
        }
    }


    /**
     * Select キー押下時の挙動を実装する。<p>
     * 選択肢項目フォーカスがある場合で、{@code choiceType} が {@code Choice#MULTIPLE} のときは、
     * フォーカスのある項目の選択状態が変化する。
     * そうでないときは、{@link #setSelectedIndex(int, boolean)} でフォーカス項目が選択される。<p>
     * {@code choiceType} が {@link Choice#IMPLICIT} でないときは、変更通知が行われる。
     * @param keyCode キーコード
     * @param keyType キーイベントのタイプ
     */
    protected final boolean handleRelease(int keyCode, int keyType) {
        // Only key type 8 with a key code other than 53 is handled here; every other release goes
        // to the base class.
        if (8 != keyType || 53 == keyCode) {
            return super.handleRelease(keyCode, keyType);
        }

        SelectableItem item = (SelectableItem) focusedItem;
        if (null != item) {
            if (multiple) {
                // Multiple mode toggles the focused item; single-choice modes select it through
                // setSelectedIndex.
                setItemSelected(item, !item.selected);
            } else {
                setSelectedIndex(focusIndex, true);
            }

            // The IMPLICIT type never sends a change notification from here.
            if (Choice.IMPLICIT != choiceType) {
                notifyChanged();
            }

            // The default command is sent only when the item reports a change, and only after
            // commitChange.
            if (item.changed) {
                item.commitChange();

                if (implicit) {
                    BaseCanvas canvas = getOwner();
                    if (null != canvas) {
                        Command command = defaultCommand;
                        if (null == command) {
                            command = SelectList.selectCommand;
                        }

                        canvas.notifyCommand(command);
                    }
                }
            }
        }

        // Once past the first check the release is always consumed, even with no focused item.
        return true;
    }


    /**
     * 暗黙の選択を行なうときのデフォルトのコマンドを変更する。
     * @param command デフォルトコマンド
     */
    public final void setDefaultCommand(Command command) {
        // Removes whichever select command applyStyle or an earlier call installed, so only the
        // new default command stays attached.
        if (Choice.MULTIPLE == choiceType) {
            removeCommand(selectCommand);
        } else {
            removeCommand(SelectList.selectCommand);
            if (null != defaultCommand) {
                removeCommand(defaultCommand);
            }
        }

        // The previous command handler is kept only on the first call, so commands this group does
        // not handle still reach it after commandHandler is set to this.
        if (null == choiceListener) {
            choiceListener = commandHandler;
        }

        addCommand(command);
        defaultCommand = command;
        // The new command also becomes the primary command of the control.
        primaryCommand = command;

        commandHandler = this;
    }


    /**
     * スタイルを適用する。<p> 
     * {@code choiceType} に関わるコマンドをここで設定するために、
     * 親のメソッドをオーバライドする。
     * @param style スタイル
     * @param update アイテムサイズの再取得が必要な場合は true を設定
     */
    public final void applyStyle(PropertyTable style, boolean update) {
        super.applyStyle(style, update);

        // Labels are compared by reference, so a new Command is built whenever LocalizedStrings
        // returns a different String object.
        if (Choice.MULTIPLE == choiceType) {
            String label = LocalizedStrings.getString(50);
            if (label != selectCommand.getLabel()) {
                selectCommand = new Command(label, Command.ITEM, 9);
            }

            label = LocalizedStrings.getString(55);
            if (label != deselectCommand.getLabel()) {
                deselectCommand = new Command(label, Command.ITEM, 10);
            }

        } else if (Choice.EXCLUSIVE == choiceType && null == labelItem) {
            String label = LocalizedStrings.getString(53);
            if (label != SelectList.selectCommand.getLabel()) {
                SelectList.selectCommand = new Command(label, Command.ITEM, 3);
            }

            addCommand(SelectList.selectCommand);
        }

        // Routes this control's commands to onCommand on this group.
        commandHandler = this;
    }


    /**
     * このクラスが担当ハンドラとして登録されている場合は、送られたコマンドを処理する。
     * @param command コマンド
     * @param item 命令の生成元
     */
    public final void onCommand(Command command, FormItem item) {
        // Commands from any other source are ignored.
        if (item == this) {
            handleCommand(command);
        }
    }


    /**
     * このクラスが担当ハンドラとして登録されている動的コマンドに対するアクションを実装する。
     * @param command コマンド
     * @return コマンドを処理した場合は true
     */
    protected final boolean handleCommand(Command command) {
        // Any select-style command selects the focused item; the return is false in implicit mode,
        // so the caller treats it as unhandled.
        if (command == SelectList.selectCommand
                || command == selectCommand
                || command == defaultCommand) {
            if (-1 != focusIndex) {
                setSelectedIndex(focusIndex, true);
                if (Choice.IMPLICIT != choiceType) {
                    notifyChanged();
                }

                return !implicit;
            }
        } else if (command == deselectCommand) {
            if (-1 != focusIndex) {
                setSelectedIndex(focusIndex, false);
                if (Choice.IMPLICIT != choiceType) {
                    notifyChanged();
                }
                return true;
            }
        } else if (null != choiceListener) {
            choiceListener.onCommand(command, this);
            return true;
        }

        // Reached when no item has focus, or when no listener is set for other commands.
        return super.handleCommand(command);
    }


    /**
     * 選択肢グループで処理しないコマンドを受け取るリスナを登録する。
     * @param choiceListener リスナ
     * @see #onCommand(Command, FormItem)
     */
    public final void setChoiceListener(CommandHandler choiceListener) {
        // Replaces any listener captured by setDefaultCommand.
        this.choiceListener = choiceListener;
    }
}
