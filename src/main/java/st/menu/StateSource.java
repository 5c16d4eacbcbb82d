/*
 * Lets MenuController read the host's state code and hand control back to it.
 */
package st.menu;

public interface StateSource {
    int getState();
    void handleAction();
}
