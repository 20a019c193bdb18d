/**
 * Read by World.step's egg rule and by Engine.populate.
 */
public class Population {
    // The most organisms there may be, eggs counted. Births stop there; Add and Restart do not.
    public static int creatureLimit = 30;
}
