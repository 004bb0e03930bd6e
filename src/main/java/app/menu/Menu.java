/*
 * Drives a menu defined by data: loadMenuData reads entry and item records from a packed resource
 * into byte arrays, and the rest of the class navigates them. The selected entry and a cursor,
 * which is a link position inside that entry starting at 12, pick the current item. handleInput
 * turns key presses into cursor moves, hook calls and actions. setSelected, enterEntry and
 * returnToPrevious all pass through changeGroup, which frees the text-field slots of the entry
 * being left and allocates slots for the new one. The empty protected on* methods are hooks for
 * subclasses.
 */
package app.menu;

import app.race.KeyInput;
import engine.GameEngine;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class Menu {
    /**
     * Both are -1 sentinels; handleKey compares its key against noValue.
     */
    public static int noIndex = -1;
    public static int noValue = -1;

    // entry records: [0] index, [1] previous entry, [2] previous cursor, [3] length - 1, item links from 12 on
    private byte[][] entries;
    // item records: [2] tag, [3..4] id, [6] flags, [8] slot, [9] action type, [10] action argument
    private byte[][] itemData;

    /**
     * Entry left by the latest changeGroup; -1 means none, and getPreviousEntry then returns null.
     */
    private int previousEntry = -1;
    /**
     * Index of the shown entry, -1 until setSelected, enterEntry or returnToPrevious sets it;
     * getCurrentItem and getSelectedEntry need it to be valid.
     */
    private int selected = -1;
    /**
     * A position in entries[selected], not an item index; valid values run from 12 to the entry
     * length minus one.
     */
    private int cursor;

    /**
     * Collected by handleKey from pendingMask and reset only by clearPending.
     */
    protected int pending;

    protected static int lastKey = 0;
    /**
     * Both are bit masks in item byte 6.
     */
    private static int ACTIVE_FLAG = 1;
    private static int LOCKED_FLAG = 2;

    private int pendingMask = 0;

    public Menu() {
        GameEngine.logDebug("Menu c'tor start");
        selected = -1;
        // 12 is the first item link slot of every entry record.
        cursor = 12;
        GameEngine.logDebug("Menu c'tor end");
    }

    public void loadMenuData() {
        // Loads only once; a later call keeps the arrays already read.
        if (entries != null || itemData != null) {
            return;
        }
        InputStream os = Flatout3D.instance.getClass().getResourceAsStream("/menu.raw");
        DataInputStream stream = new DataInputStream(os);
        try {
            // Fixed capacity: 27 entry slots addressed by the index byte in the stream, and
            // exactly 106 item records read in order.
            entries = new byte[27][];
            itemData = new byte[106][];
            int count = stream.readByte() & 0xff;
            for (int i = 0; i < count; i++) {
                int size = stream.readByte() & 0xff;
                byte idx = stream.readByte();
                // The record is size+3 bytes, and the stream fills size-1 of them from byte 4 on
                // while bytes 0..3 are set here. For size 20 the record is 23 bytes, and bytes
                // 4..22 come from the stream.
                entries[idx] = new byte[size + 3];
                entries[idx][0] = idx;
                entries[idx][1] = -1;
                entries[idx][2] = -1;
                entries[idx][3] = (byte) (entries[idx].length - 1);
                stream.readFully(entries[idx], 4, size - 1);
            }
            for (int i = 0; i < 106; i++) {
                int i2 = stream.readByte() & 0xff;
                // Bytes 0 and 1 are fixed here and the stream's i2 bytes start at byte 2, so the
                // first stream byte becomes the tag in item[2].
                itemData[i] = new byte[i2 + 2];
                itemData[i][0] = 0;
                itemData[i][1] = 2;
                stream.readFully(itemData[i], 2, i2);
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    protected byte[] getItemData(byte itemIdx) {
        // Masking turns negative byte values into indexes 128..255.
        return itemData[itemIdx & 0xff];
    }

    protected byte[] getItemData(int itemIdx) {
        return itemData[itemIdx];
    }

    protected byte[] getEntry(int entryIdx) {
        return entries[entryIdx];
    }

    /**
     * slot is a position in the entry, 12 or more, not a zero-based item number.
     */
    protected byte[] getLinkedItem(byte[] entry, int slot) {
        return itemData[entry[slot] & 0xff];
    }

    protected boolean sameTarget(byte[] item) {
        // Compares tag bytes, so two different records with equal tags count as the same target.
        return getCurrentItem()[2] == item[2];
    }

    protected static void setNamedId(byte[] item, int id, String name) {
        // The id goes into item bytes 3..4, and the name is stored at that id in
        // GameEngine.strings, where getIdName reads it back.
        GameEngine.writeShort(item, 3, id);
        GameEngine.strings[id] = name;
    }

    protected void setActionParams(byte[] item, int type, int arg) {
        item[9] = (byte) type;
        item[10] = (byte) arg;
    }

    public void handleInput(KeyInput k) {
        byte[] item = getCurrentItem();
        if (isTextField(item)) {
            // A text field gets the key first, through its slot number in item byte 8.
            GameEngine.handleFieldKey(item[8], k);
        }
        // Captured before any hook runs, so moveCursor steps within the entry that was shown when
        // the key arrived, even if a hook changes the selection.
        byte[] entry = getSelectedEntry();
        // While the current item is a text field, keys go to its slot and only keys 14/15 still
        // move the cursor. && binds tighter than ||, so those keys bypass the navigable check.
        int navigable = isTextField(getCurrentItem()) ? 0 : 1;
        int move = 0;
        if (navigable != 0 && k.isPressed(3) || k.isPressed(14)) {
            move = -1;
            onUp();
        } else if (navigable != 0 && k.isPressed(4) || k.isPressed(15)) {
            move = 1;
            onDown();
        }

        // isPressed drives onLeft and onRight, while KeyInput.isDown drives onSelect and onCancel;
        // the two checks are independent, so one key can fire both hooks.
        if (navigable != 0 && k.isPressed(6)) {
            onLeft();
        } else if (navigable != 0 && k.isPressed(5)) {
            onRight();
        }

        if (navigable != 0 && KeyInput.isDown(6)) {
            onSelect();
        } else if (navigable != 0 && KeyInput.isDown(5)) {
            onCancel();
        }

        // Only one of cursor move, item action or entry command happens per call, with the move
        // first; inside a text field, key 7 does nothing while key 32 is held.
        if (move != 0) {
            moveCursor(move, entry);
        } else if (k.isPressed(7) && (navigable != 0 || !k.isHeld(32))) {
            runCurrentAction();
        } else if (k.isPressed(8)) {
            runSelectedCommand();
        }
    }

    protected void refreshActions(int oldIdx, int newIdx) {
        // Clearing before assigning frees the old slots before new ones are allocated; indexes
        // outside 0..26, such as the starting -1, are skipped by both.
        clearActions(oldIdx);
        assignActions(newIdx);
    }

    protected void setItemNamedId(int itemIdx, int id, String name) {
        GameEngine.writeShort(itemData[itemIdx], 3, id);
        GameEngine.strings[id] = name;
    }

    protected void setItemAction(int itemIdx, int type, int param) {
        setActionParams(getItemData(itemIdx), type, param);
    }

    protected void onUp() {
    }

    protected boolean hasActions(byte[] item) {
        // True when the record has byte 9, the action type.
        return item.length > 9;
    }

    protected int findItemWithTag(byte[] entry, int tag) {
        // Returns a link position, 12 or more, not an item index, or -1 when no item carries the
        // tag.
        for (int i = 12; i < entry.length; i++) {
            if ((itemData[entry[i] & 0xff][2] & 0xff) == tag) {
                return i;
            }
        }
        return -1;
    }

    protected void onDown() {
    }

    protected int countItems(byte[] entry) {
        // Link slots start at 12, so an entry of 15 bytes has 3 items.
        return entry.length - 12;
    }

    protected static void setValue(byte[] item, int value) {
        // The value short takes bytes 10..11, so it shares byte 10 with the action argument.
        GameEngine.writeShort(item, 10, value);
    }

    protected void setSelected(int index) {
        // Passing the current index does nothing, so the cursor and the text-field slots are kept.
        if (index != selected) {
            int oldIdx = selected;
            selected = index;
            // Set before changeGroup, which then allocates the new entry's text-field slots.
            cursor = findFirstActive(entries[selected]);
            changeGroup(oldIdx, selected);
        }
    }

    protected void setItemId(int itemIdx, int id) {
        GameEngine.writeShort(itemData[itemIdx], 3, id);
    }

    protected void onLeft() {
    }

    protected static int getValue(byte[] item) {
        return GameEngine.readShort(item, 10);
    }

    protected static void setId(byte[] item, int id) {
        GameEngine.writeShort(item, 3, id);
    }

    protected void saveCursor(int index) {
        byte[] entry = getEntry(index);
        // Written into the target entry so that returnToPrevious can come back here; both values
        // must fit a signed byte.
        entry[1] = (byte) selected;
        entry[2] = (byte) cursor;
    }

    private void changeGroup(int oldGroup, int newGroup) {
        // Stores the entry being left, not the new one, so getPreviousEntry returns the previous
        // entry.
        this.previousEntry = oldGroup;
        refreshActions(oldGroup, newGroup);
    }

    protected void onRight() {
    }

    protected static String getValueName(byte[] item) {
        return GameEngine.strings[GameEngine.readShort(item, 10)];
    }

    protected void seekCursor(int id) {
        // cursor becomes -1 when no item in the selected entry has this tag.
        cursor = findItemWithTag(entries[selected], id);
    }

    private void dispatchAction(int type, int param) {
        // Only types 1, 3 and 4 do anything. Type 2 (text field) is handled through slots in
        // handleInput.
        switch (type) {
            case 1:
                enterEntry(param);
                break;
            case 3:
                returnToPrevious();
                break;
            case 4:
                onCommandFour();
                break;
            default:
                return;
        }
    }

    protected void onSelect() {
    }

    protected static int getId(byte[] item) {
        return GameEngine.readShort(item, 3);
    }

    protected void clearActions(int entryIdx) {
        if (entryIdx >= 0 && entryIdx < 27) {
            byte[] entry = getEntry(entryIdx);
            for (int i = 0; i < countItems(entry); i++) {
                byte[] item = getLinkedItem(entry, i + 12);
                if (isTextField(item)) {
                    byte slot = item[8];
                    // Set to -1 before the slot is released, so releaseAction skips this item
                    // while it has no slot.
                    item[8] = -1;
                    GameEngine.releaseTextField(slot);
                }
            }
        }
    }

    protected void onCancel() {
    }

    protected static String getIdName(byte[] item) {
        return GameEngine.strings[GameEngine.readShort(item, 3)];
    }

    protected void assignActions(int entryIdx) {
        if (entryIdx >= 0 && entryIdx < 27) {
            byte[] entry = getEntry(entryIdx);
            for (int i = 0; i < countItems(entry); i++) {
                byte[] item = getLinkedItem(entry, i + 12);
                if (isTextField(item)) {
                    // Each text field in the entry gets a fresh slot in item byte 8, which
                    // clearActions frees again.
                    item[8] = (byte) GameEngine.allocateTextField();
                }
            }
        }
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Skips items with id 2 or a nonzero byte 7, and falls back to the first slot, 12, when none
     * qualify.
     */
    protected int findFirstSelectable(byte[] entry) {
        for (int i = 12; i < entry.length; i++) {
            byte[] item = itemData[entry[i] & 0xff];
            if (getId(item) != 2 && item[7] == 0) {
                return i;
            }
        }
        return 12;
    }

    protected void handleKey(int key) {
        lastKey = key;
        // runCurrentAction passes a masked tag of 0..255, so only a caller passing -1 merges
        // pendingMask into pending.
        if (key == noValue) {
            pending |= pendingMask;
            pendingMask = 0;
        }
    }

    protected byte[] getPreviousEntry() {
        if (previousEntry == -1) {
            return null;
        }
        return entries[previousEntry];
    }

    protected int findFirstActive(byte[] entry) {
        for (int i = 12; i < entry.length; i++) {
            byte[] item = itemData[entry[i] & 0xff];
            // Stricter than findFirstSelectable: the item also needs the active flag and byte 5
            // equal to 1.
            if (getId(item) != 2 && isActive(item) && item[5] == 1 && item[7] == 0) {
                return i;
            }
        }
        return 12;
    }

    protected void enterEntry(int entryIdx) {
        // Byte 5 of the current entry decides whether the target entry records where to return.
        if (entries[selected][5] == 1) {
            saveCursor(entryIdx);
        }
        int oldIdx = selected;
        // The tag is read before selected changes, because getCurrentItem follows selected and
        // cursor.
        int oldItem = getCurrentItem()[2] & 0xff;
        selected = entryIdx;
        byte[] entry = getSelectedEntry();
        cursor = findFirstActive(entry);
        changeGroup(oldIdx, selected);
        int curId = entry[cursor] & 0xff;
        releaseAction(oldItem, curId);
    }

    protected byte[] getSelectedEntry() {
        return entries[selected];
    }

    protected int getItemId(int itemIdx) {
        return GameEngine.readShort(itemData[itemIdx & 0xff], 3);
    }

    protected byte[] getCurrentItem() {
        // Resolves the cursor's link byte through the masked item index.
        return itemData[entries[selected][cursor] & 0xff];
    }

    protected boolean hasUsableItem(int entryIdx) {
        byte[] entry = entries[entryIdx];
        int n = countItems(entry);
        for (int i = 12; i < 12 + n; i++) {
            byte[] item = getLinkedItem(entry, i);
            // An item counts when it is active, its byte 5 is nonzero, it has an action, that
            // action is not type 3 (return) and its byte 7 is zero.
            if (isActive(item) && item[5] != 0 && hasActions(item) && !(item[9] == 3 || item[7] != 0)) {
                return true;
            }
        }
        return false;
    }

    protected int getCursor() {
        return cursor;
    }

    protected boolean isLocked(byte[] item) {
        return (item[6] & LOCKED_FLAG) != 0;
    }

    public final int getPending() {
        return pending;
    }

    protected void setActive(byte[] item) {
        item[6] |= ACTIVE_FLAG;
    }

    public final void clearPending() {
        pending = 0;
    }

    protected void clearActive(byte[] item) {
        item[6] &= ~ACTIVE_FLAG;
    }

    protected void returnToPrevious() {
        // Saved before being overwritten so that changeGroup and releaseAction know what is being
        // left.
        int prevIdx = selected;
        int prevCursor = cursor;
        byte[] entry = getSelectedEntry();
        selected = entry[1];
        cursor = entry[2];
        // Reset so that a later return from this entry cannot reuse the link; with no link saved,
        // selected becomes -1 and assignActions then does nothing.
        entry[1] = -1;
        entry[2] = -1;
        changeGroup(prevIdx, selected);
        // Skipped when nothing was saved, since index -1 would be out of range.
        if (!(selected == -1 || cursor == -1)) {
            releaseAction(entries[prevIdx][prevCursor] & 0xff, entries[selected][cursor] & 0xff);
        }
    }

    protected boolean isActive(byte[] item) {
        return (item[6] & ACTIVE_FLAG) != 0;
    }

    protected void onCommandFour() {
    }

    protected boolean isTextField(byte[] item) {
        return hasActions(item) && item[9] == 2;
    }

    protected void runSelectedCommand() {
        dispatchAction(getSelectedEntry()[8] & 0xff, getSelectedEntry()[9] & 0xff);
    }

    private void runCurrentAction() {
        byte[] item = getCurrentItem();
        handleKey(item[2] & 0xff);
        if (hasActions(item)) {
            int type = item[9] & 0xff;
            int param = 0;
            // An item with a type byte but no byte 10 dispatches with argument 0.
            if (item.length > 10) {
                param = item[10] & 0xff;
            }
            dispatchAction(type, param);
        }
    }

    // steps the cursor until it reaches a selectable item, comes back to where it started or
    // reaches an end of the list
    private void moveCursor(int dir, byte[] entry) {
        int oldIdx = entry[cursor] & 0xff;
        int oldCursor = cursor;
        cursor += dir;
        cursor = (byte) GameEngine.clamp(cursor, 12, entry.length - 1);
        // Example with links 12..15, cursor 13 and dir 1: if 14 and 15 are not selectable, at 15
        // clamp(16) gives 15 and the cursor goes back to 13. At the last slot the first clamp
        // already returns oldCursor, so the loop ends on the second test.
        while (true) {
            // Selectable means an id other than 2, a nonzero byte 5, the active flag set and a
            // zero byte 7.
            if (getItemId(entry[cursor] & 0xff) != 2 && getCurrentItem()[5] != 0 && isActive(getCurrentItem()) && getCurrentItem()[7] == 0) {
                break;
            } else if (cursor == oldCursor) {
                break;
            } else if (cursor == GameEngine.clamp(cursor + dir, 12, entry.length - 1)) {
                // An end of the list is reached with nothing selectable: the cursor stays put.
                cursor = oldCursor;
                break;
            } else {
                cursor += dir;
                cursor = (byte) GameEngine.clamp(cursor, 12, entry.length - 1);
            }
        }
        // The old item is released only when the cursor actually moved.
        if (oldCursor != cursor) {
            releaseAction(oldIdx, entry[cursor] & 0xff);
        }
    }

    protected void releaseAction(int oldId, int newId) {
        byte[] oldItem = getItemData(oldId);
        // Only a text field that holds an allocated slot has its field flag turned off.
        if (isTextField(oldItem) && oldItem[8] != -1) {
            GameEngine.setTextFieldFlag(oldItem[8], false);
        }
    }

    protected void setItemLink(int entryIdx, int groupId, int id) {
        byte[] entry = getEntry(entryIdx);
        entry[1] = (byte) groupId;
        // -1 stores no cursor; any other id is a tag, turned into a link position within groupId's
        // entry.
        if (id == -1) {
            entry[2] = (byte) id;
        } else {
            entry[2] = (byte) findItemWithTag(getEntry(groupId), id);
        }
    }

    protected void setLocked(byte[] item) {
        item[6] |= LOCKED_FLAG;
    }

    protected void clearLocked(byte[] item) {
        item[6] &= ~LOCKED_FLAG;
    }
};
