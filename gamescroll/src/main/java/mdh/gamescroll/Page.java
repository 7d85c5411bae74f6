/*
 * A Script that also carries a save-point flag, which Scroll reads from the page's save attribute
 * and writes back, and which is printed in the header line.
 */
package mdh.gamescroll;

/**
 * A page of the adventure, optionally marked as a save point.
 */
public class Page extends Script {

    static final long serialVersionUID = 1127785211326889519L;

    private boolean save_;

    public Page(String id, boolean save) {
        super(id);
        save_ = save;
    }

    public boolean getSave() {
        return save_;
    }

    public void setSave(boolean s) {
        save_ = s;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("PAGE ").append(id()).append(" save=").append(save_).append('\n');
        // Appends one line per token after the header line.
        toString2(sb);
        return sb.toString();
    }
}
