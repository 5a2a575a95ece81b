/*
 * Plain data holder: a numeric code and a label with visible and selected flags, all set by the
 * constructor.
 */
package unnamed;

public class Notice {
    public int code;
    public boolean visible;
    public boolean selected;
    public String label;

    public Notice(boolean visible, boolean selected, int code, String label) {
        this.visible = visible;
        this.selected = selected;
        this.code = code;
        this.label = label;
    }
}
