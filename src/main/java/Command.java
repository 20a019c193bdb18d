/**
 * One entry of Shoals' command queue: what the UI asked for and where, kept until the run thread
 * gets to it.
 */
public class Command {
    public int type;
    public int x;
    public int y;

    /**
     * Stores the values as given, with no check on type or position.
     */
    public Command(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }
}
