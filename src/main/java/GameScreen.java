/*
 * Screen contract driven by the GameMIDlet loop: beforeEngine and then engine each frame, activate
 * on a switch, draw during repaint, plus key and command events.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
    void beforeEngine();

    void activate();

    void engine(int frameTime, int totalTime);

    void draw(Graphics graphics, boolean fullRedraw);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void keyRepeated(int keyCode, int gameAction);

    void commandAction(Command command);
}
