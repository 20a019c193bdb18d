import java.awt.Choice;
import java.awt.event.ItemListener;
import java.util.ArrayList;

/**
 * A drop-down menu whose items each stand for a number. Shoals finds a choice by its label, so a
 * label that is not one of this menu's gives -99.
 */
public class OptionMenu {
    public Choice choice = new Choice();
    /**
     * values runs in parallel with the choice's items, index for index.
     */
    private ArrayList<Integer> values = new ArrayList<Integer>();

    public OptionMenu(ItemListener listener) {
        choice.addItemListener(listener);
    }

    public void addItem(String label, int value) {
        choice.add(label);
        values.add(value);
    }

    public int indexOfValue(int value) {
        int index = values.indexOf(value);
        // A value not in the menu selects the first item.
        return index < 0 ? 0 : index;
    }

    public int valueOf(String label) {
        for (int idx = 0; idx < values.size(); idx++) {
            // With duplicate labels, the first item's value wins.
            if (choice.getItem(idx).equals(label)) {
                return values.get(idx);
            }
        }
        return -99;
    }
}
