/*
 * Adapts a ListModel and a Variable into a ComboBoxModel. The rows come from the list model, and
 * the selected item lives in the variable. Events from either source are forwarded to this model's
 * own listeners, so a combo box refreshes both when rows change and when the variable is set
 * elsewhere.
 */
package uk.co.norrotec.gui;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Variable;

public class WComboBoxModel<T> implements ComboBoxModel {

    private final ListModel listModel;
    private final Variable<T> selectedValue;
    private final ListEventSource listListeners;

    public WComboBoxModel(ListModel listModel, Variable<T> selectedValue) {
        this.listModel = listModel;
        this.selectedValue = selectedValue;
        listListeners = new ListEventSource();
        listModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent event) {
                listListeners.fireEvent(event);
            }
            public void intervalRemoved(ListDataEvent event) {
                listListeners.fireEvent(event);
            }
            public void contentsChanged(ListDataEvent event) {
                listListeners.fireEvent(event);
            }
        });
        selectedValue.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                // A contents-changed event with indexes -1 to -1 is how Swing signals a change of
                // selection rather than a change of rows.
                listListeners.fireChanged(selectedValue, -1, -1);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void setSelectedItem(Object selection) {
        // Writes through to the variable. The variable's listener then notifies combo boxes
        // through the forwarding set up in the constructor.
        selectedValue.setValue((T)selection);
    }

    public T getSelectedItem() {
        return selectedValue.getValue();
    }

    public Object getElementAt(int index) {
        return listModel.getElementAt(index);
    }

    public int getSize() {
        return listModel.getSize();
    }

    public void addListDataListener(ListDataListener listener) {
        listListeners.addListener(listener);
    }

    public void removeListDataListener(ListDataListener listener) {
        listListeners.removeListener(listener);
    }

}
