/*
 * Runs a MIDlet game on one worker thread. The lifecycle callbacks start that thread, and each
 * pass of its loop times a frame, picks the active GameScreen from Flags.getState(), calls that
 * screen's beforeEngine and engine, and then repaints synchronously. Until a first screen is
 * chosen, an intro state machine keyed by introState loads resources, can show an option list and
 * a yes/no prompt, and then runs the subclass intro hooks. Paint, key and command events go to the
 * current screen, or to the intro handlers while currentScreen is null and inIntro is set.
 * Subclasses fill in the abstract hooks and act as the screen for state 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameScreen {
    /**
     * Milliseconds summed since the last resetTimer, with no cap; passed to engine and to the
     * intro as their second argument.
     */
    private int totalTime = -1;
    /**
     * Time of the last nextFrameTime or resetTimer call; the run loop also measures the current
     * frame's length from it.
     */
    private long lastTime = -1L;
    private int frameIndex = -1;
    /**
     * Ring of the last 8 frame times, each capped at 500; frameIndex is the slot written next, and
     * frameTimeSum always equals the ring's total.
     */
    private int[] frameTimes = null;
    private int frameTimeSum = -1;
    /**
     * Screen driven by the run loop; null while the intro runs and after state 4 asks to exit.
     */
    private GameScreen currentScreen = null;
    protected GameCanvas canvas = null;
    protected SoundManager sound = null;
    protected MainMenu mainMenu = null;
    /**
     * Volatile because destroyApp writes it on a platform thread while run reads it on the worker.
     */
    private volatile boolean exitRequested = false;
    private boolean started = false;
    private volatile boolean destroyed = false;
    private volatile boolean suspended = false;
    private boolean released = false;
    private boolean fullRedraw = false;
    /**
     * True only inside repaintNow, so paint ignores any repaint that repaintNow did not start.
     */
    private boolean painting = false;
    private boolean inIntro = false;
    /**
     * Intro step: -1 loads resources, 1 is the option list, 2 is the yes/no prompt, and 3 runs
     * updateIntro and drawIntro.
     */
    public int introState = -1;
    /**
     * Command received during the intro, held until introEngine reads it on the worker thread.
     */
    private Command pendingCommand = null;
    private boolean promptShown = false;
    private Command okCommand = null;
    private Command cancelCommand = null;
    /**
     * In state 1, the index into optionLabels; introKeyPressed keeps it between 0 and optionCount
     * - 1.
     */
    private int selectedOption = 0;
    private int optionCount = 0;
    String[] optionLabels = null;
    private boolean reserved = false;
    /**
     * The single worker thread; a new one starts only while this is null, and destroyApp clears it
     * after the join.
     */
    private Thread thread = null;
    /**
     * Copied from the canvas once, in the constructor.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private static GameMIDlet instance = null;
    private static final int MIN_FRAME_TIME = 20;

    public GameMIDlet() {
        // Set first, so getInstance returns this object even when a later step throws.
        instance = this;
        try {
            // Allocated before resetTimer, which writes all 8 slots.
            frameTimes = new int[8];
            resetTimer();
            canvas = new GameCanvas();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            sound = new SoundManager();
            // Each Flags.setOption call is caught on its own so one failure doesn't skip the setup after it.
            // Any other throw ends the constructor early and leaves later fields null.
            try {
                Flags.setOption(10, 1);
            } catch (Exception ex) {
                System.out.println("GameMIDlet Flags.setOption(10, 1) error:" + ex);
            }
            mainMenu = new MainMenu(canvas);
            Flags.load();
            ResourceLoader.loadResources();
            // Needs the mainMenu built above, since its palette is passed in.
            MenuScreen.init(mainMenu.getPalette());
            try {
                Flags.setOption(13, 1);
            } catch (Exception ex) {
                System.out.println("GameMIDlet Flags.setOption(13, 1) error:" + ex);
            }
            try {
                Flags.setOption(14, 1);
            } catch (Exception ex) {
                System.out.println("GameMIDlet Flags.setOption(14, 1) error:" + ex);
            }
        } catch (Throwable t) {
            System.out.println("GameMIDlet:" + t);
        }
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    /**
     * Both destroyApp and the game-requested exit in run reach release; the released flag makes
     * release run at most once.
     */
    private void cleanUp() {
        if (!released) {
            release();
            released = true;
        }
    }

    protected void startApp() {
        try {
            // Later calls follow a pause. nextFrameTime then adds the whole pause to totalTime but
            // only one capped sample to the average: a 10 s pause adds 10000 to totalTime and 500
            // to the ring.
            if (started) {
                nextFrameTime();
            } else {
                // Set before the worker starts, so selectScreen returns null and the loop runs
                // introEngine first.
                inIntro = true;
                Flags.setOption(11, 1);
                canvas.setController(this);
                canvas.showOnDisplay(true);
                if (thread == null) {
                    thread = new Thread(this);
                    thread.start();
                }
                started = true;
            }
        } catch (Throwable t) {
            System.out.println("startApp error:" + t);
        }
    }

    // The canvas is hidden (an incoming call): the game is told through onInterrupt.
    protected void pauseApp() {
        onInterrupt();
    }

    protected void resumeFromBreak() {
        try {
            Flags.visible = true;
            // Resetting lastTime keeps the break out of totalTime and out of the frame average.
            lastTime = System.currentTimeMillis();
            suspended = false;
            // A new worker starts only when none is recorded; suspended is cleared above so the
            // new loop does not exit at once.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
            if (introState != -1) {
                MenuScreen.moveSelection(0);
            }
        } catch (Throwable t) {
            System.out.println("returnFromMIDletBreak error:" + t);
        }
    }

    protected void destroyApp(boolean unconditional) {
        try {
            // The flags are set first so the run loop stops. Joining before release keeps release
            // from overlapping a frame, and destroyed stops run from calling notifyDestroyed. The
            // join is bounded: the run thread may be waiting in serviceRepaints for this thread.
            destroyed = true;
            exitRequested = true;
            sound.stop();
            if (thread != null) {
                try {
                    thread.join(1000);
                    thread = null;
                } catch (InterruptedException ex) {
                    System.out.println("destroyApp join error:" + ex);
                }
            }
            cleanUp();
        } catch (Throwable t) {
            System.out.println("destroyApp error:" + t);
        }
    }

    public void run() {
        try {
            while (!exitRequested && !suspended) {
                int frameTime = nextFrameTime();
                // The pick is assigned directly, so a screen chosen here gets no activate call;
                // activate runs only when beforeEngine changes the choice below.
                currentScreen = selectScreen();
                if (currentScreen != null) {
                    currentScreen.beforeEngine();
                    // beforeEngine can change the Flags state, so the screen is chosen again. On a
                    // switch the new screen is activated and the timer reset, so its first engine
                    // call gets totalTime 0.
                    GameScreen next = selectScreen();
                    if (currentScreen != next) {
                        if (next != null) {
                            next.activate();
                            resetTimer();
                        }
                        // When state 4 makes next null, selectScreen has already set
                        // exitRequested, so the check below keeps engine from being called on
                        // null.
                        currentScreen = next;
                    } else if (currentScreen == mainMenu) {
                        onGameFrame();
                    }
                    if (!exitRequested && !suspended) {
                        try {
                            currentScreen.engine(frameTime, totalTime);
                        } catch (Exception ex) {
                            // A failing engine call is logged, and the frame is still repainted.
                            System.out.println("GameMIDlet.run() engine():" + ex);
                        }
                        repaintNow();
                    }
                } else if (inIntro) {
                    // introEngine returns false on the frame the intro ends, so no intro frame is
                    // drawn then.
                    boolean redraw = introEngine(frameTime, totalTime);
                    if (!exitRequested && !suspended && redraw) {
                        repaintNow();
                    }
                }
                // Frame times are counted in whole ms, so a frame shorter than MIN_FRAME_TIME is
                // stretched to it: on a fast host the game clock would otherwise stand still. The
                // pause also lets the event thread deliver keys and commands.
                long rest = MIN_FRAME_TIME - (System.currentTimeMillis() - lastTime);
                if (rest > 0) {
                    Thread.sleep(rest);
                } else {
                    Thread.yield();
                }
            }
            // notifyDestroyed runs only for an exit requested by the game, not after destroyApp.
            // The platform calls no destroyApp after it, so the sound stops and release runs here.
            if (exitRequested && !destroyed) {
                sound.stop();
                cleanUp();
                notifyDestroyed();
            }
        } catch (Throwable t) {
            System.out.println("run error:" + t);
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so paint sees painting set to true
     * and each frame is drawn before the loop goes on.
     */
    public void repaintNow() {
        painting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        painting = false;
    }

    public void paint(Graphics graphics) {
        if (!painting) {
            return;
        }
        if (currentScreen != null) {
            // Before drawing, the screen is cleared when Flags.dirty is set, unless this object is
            // itself the current screen.
            if (currentScreen != this && Flags.dirty) {
                clearScreen(graphics);
                Flags.dirty = false;
                Flags.visible = true;
            }
            try {
                currentScreen.draw(graphics, fullRedraw);
            } catch (Exception ex) {
                System.out.println("draw error:" + ex);
            }
        } else if (inIntro) {
            introDraw(graphics);
        }
    }

    /**
     * getGameAction maps the raw key code to a Canvas game action for the screen that receives it.
     */
    public void keyPressed(int keyCode) {
        if (currentScreen != null) {
            currentScreen.keyPressed(keyCode, canvas.getGameAction(keyCode));
        } else if (inIntro) {
            introKeyPressed(keyCode, canvas.getGameAction(keyCode));
        }
    }

    /**
     * Key releases and repeats are dropped while the intro runs.
     */
    public void keyReleased(int keyCode) {
        if (currentScreen != null) {
            currentScreen.keyReleased(keyCode, canvas.getGameAction(keyCode));
        } else if (!inIntro) {}
    }

    public void keyRepeated(int keyCode) {
        if (currentScreen != null) {
            currentScreen.keyRepeated(keyCode, canvas.getGameAction(keyCode));
        } else if (!inIntro) {}
    }

    /**
     * During the intro, a newer command overwrites one that has not been read yet.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (currentScreen != null) {
            currentScreen.commandAction(command);
        } else if (inIntro) {
            pendingCommand = command;
        }
    }

    /**
     * Reached at most once, through cleanUp.
     */
    protected abstract void release();

    /**
     * Called from pauseApp.
     */
    protected abstract void onInterrupt();

    /**
     * Called on the worker thread when the intro begins, through startLoading.
     */
    protected abstract void loadResources();

    /**
     * Returning false ends the intro; totalTime counts from the last resetTimer.
     */
    protected abstract boolean updateIntro(int frameTime, int totalTime);

    protected abstract void drawIntro(Graphics graphics);

    /**
     * Called from paint when Flags.dirty is set and the current screen is not this object.
     */
    protected abstract void clearScreen(Graphics graphics);

    /**
     * Called on each frame where the main menu stays the current screen.
     */
    protected abstract void onGameFrame();

    /**
     * Also receives the intro's key presses in state 3.
     */
    public abstract void keyPressed(int keyCode, int gameAction);

    private void startLoading() {
        loadResources();
    }

    private void introKeyPressed(int keyCode, int gameAction) {
        switch (introState) {
            case 1:
                // Moving the selection rebuilds the OK command so its label names the chosen
                // option; Flags.cursor and MenuScreen.moveSelection move with it.
                if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    // Example: with optionCount 3 and selectedOption 2, DOWN changes nothing.
                    if (selectedOption < optionCount - 1) {
                        Flags.cursor++;
                        MenuScreen.moveSelection(1);
                        selectedOption++;
                        okCommand = new Command(optionLabels[selectedOption], Command.OK, 1);
                        canvas.setSoftCommand(okCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    if (selectedOption > 0) {
                        Flags.cursor--;
                        MenuScreen.moveSelection(-1);
                        selectedOption--;
                        okCommand = new Command(optionLabels[selectedOption], Command.OK, 1);
                        canvas.setSoftCommand(okCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    // FIRE stores the current OK command as if it had been chosen from the soft
                    // keys.
                    pendingCommand = okCommand;
                }
                break;
            // State 3 forwards keys to the subclass.
            case 3:
                keyPressed(keyCode, gameAction);
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether this frame should be repainted.
     */
    private boolean introEngine(int frameTime, int totalTime) {
        boolean redraw = true;
        switch (introState) {
            case -1:
                // The -1 step loads resources, moves to state 3 and runs that step in the same
                // pass, so no intro frame is skipped.
                startLoading();
                introState = 3;
                redraw = introEngine(frameTime, totalTime);
                break;
            case 1:
                // Waits until Flags.choosing is cleared, then moves on to the prompt.
                if (!Flags.choosing) {
                    introState = 2;
                }
                break;
            case 2:
                // Shows the yes/no prompt once, then waits for a command
                if (!promptShown) {
                    okCommand = new Command(ResourceLoader.getString(15), Command.OK, 1);
                    cancelCommand = new Command(ResourceLoader.getString(5), Command.CANCEL, 1);
                    canvas.setSoftCommand(okCommand, null);
                    canvas.setSoftCommand(cancelCommand, null);
                    MenuScreen.showTitle(null, null, 1, 0, 0, screenWidth, screenHeight);
                    MenuScreen.setText(ResourceLoader.getString(19));
                    Flags.visible = true;
                    promptShown = true;
                    break;
                }
                if (pendingCommand == null) {
                    break;
                }
                // OK and CANCEL differ only in the values passed to Flags.setOption and sound.setEnabled. Any other
                // command still closes the prompt and moves to state 3.
                if (pendingCommand == okCommand) {
                    Flags.setOption(9, 0);
                    if (sound != null) {
                        sound.setEnabled(true);
                    }
                } else if (pendingCommand == cancelCommand) {
                    Flags.setOption(9, 1);
                    if (sound != null) {
                        sound.setEnabled(false);
                    }
                }
                // Either way, both soft commands are removed and dropped, the choice is closed,
                // and the intro goes on to state 3.
                MenuScreen.requestRedraw();
                canvas.removeSoftCommand(okCommand);
                canvas.removeSoftCommand(cancelCommand);
                okCommand = null;
                cancelCommand = null;
                introState = 3;
                Flags.choosing = false;
                break;
            case 3:
                // When updateIntro returns false, the intro ends: introState goes back to -1,
                // inIntro is cleared and Flags.applyState(0) runs, so the next pass picks a screen
                // from Flags.getState().
                if (!updateIntro(frameTime, totalTime)) {
                    introState = -1;
                    inIntro = false;
                    redraw = false;
                    Flags.applyState(0);
                }
                break;
            default:
                break;
        }
        return redraw;
    }

    private void introDraw(Graphics graphics) {
        switch (introState) {
            case 1:
                // The option list marks the screen dirty and visible on every draw.
                Flags.dirty = true;
                Flags.visible = true;
                MenuScreen.drawScreen(graphics);
                break;
            case 2:
                MenuScreen.drawScreen(graphics);
                break;
            case 3:
                drawIntro(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Seeds all 8 slots with 40 and the sum with 320, so the average starts at 40 instead of
     * climbing from 0. It is synchronized with nextFrameTime, which startApp can call from a
     * platform thread.
     */
    protected synchronized void resetTimer() {
        totalTime = 0;
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int index = 0; index < 8; index++) {
            frameTimes[index] = 40;
        }
        frameTimeSum = 320;
    }

    // Returns the average of the last 8 frame times, each capped at 500 ms
    private synchronized int nextFrameTime() {
        long now = System.currentTimeMillis();
        // Example: with all slots at 40, a sum of 320 and 1200 ms elapsed, totalTime grows by 1200
        // and the sample is capped to 500. The sum becomes 320 - 40 + 500 = 780, and 780 >> 3
        // returns 97.
        int elapsed = (int) (now - lastTime);
        totalTime += elapsed;
        lastTime = now;
        if (elapsed > 500) {
            elapsed = 500;
        }
        frameTimeSum -= frameTimes[frameIndex];
        frameTimeSum += elapsed;
        frameTimes[frameIndex] = elapsed;
        // Parses as (frameIndex + 1) & 7, so index 7 wraps to 0.
        frameIndex = frameIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    /**
     * Returns null during the intro. State 1 makes this object the screen, state 4 requests exit,
     * and states 2 and 3 and unknown values keep the current screen.
     */
    private GameScreen selectScreen() {
        if (inIntro) {
            return null;
        }
        switch (Flags.getState()) {
            case 0:
                return mainMenu;
            case 1:
                return this;
            case 2:
                return currentScreen;
            case 3:
                return currentScreen;
            case 4:
                exitRequested = true;
                return null;
            default:
                return currentScreen;
        }
    }

    /**
     * Together with the methods below, these complete GameScreen; the subclass supplies them for
     * the frames where state 1 makes it the current screen.
     */
    public abstract void commandAction(Command command);

    public abstract void keyRepeated(int keyCode, int gameAction);

    public abstract void keyReleased(int keyCode, int gameAction);

    public abstract void draw(Graphics graphics, boolean fullRedraw);

    public abstract void engine(int frameTime, int totalTime);

    public abstract void activate();

    public abstract void beforeEngine();
}
