package rocks.wma.caretelsoftphone;

public class Constants {

    /**
     * What a navigation item opens; MainActivity assigns them in the order of nav_drawer_items.
     */
    public enum FragmentType {
        DIALER, CONTACTS, HISTORY, SETTINGS, EXIT, OTHER
    }
}
