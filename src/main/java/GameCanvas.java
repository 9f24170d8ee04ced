/*
 * Full-screen canvas that passes painting, key events and visibility changes to a GameMIDlet
 * controller, and paints its own left and right soft-key labels over each frame. Commands are not
 * attached to the canvas. setSoftCommand keeps at most one per side, chosen by command type.
 * keyPressed turns the soft-key codes into controller.commandAction calls, and drawSoftKeys paints
 * the stored labels or icons after controller.paint. Every callback catches any Throwable, so a
 * failing controller call leaves that frame or event half done. setController must run before the
 * first paint or key event, because each of those paths uses controller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	protected GameMIDlet controller;
	/**
	 * Set by showOnDisplay when the canvas is about to be shown, and cleared by the very next
	 * showNotify, which then skips resumeFromBreak once.
	 */
	private boolean suppressShowNotify;//是否隐藏show
    /**
     * Only showOnDisplay(false) writes this, and it never takes the canvas off the display.
     */
    private boolean hideRequested;
	
	// 软键支持，绘制放在此类中
	private Command leftCommand = null;
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    private int textColor = 0;
    private Font font = null;
    /**
     * Top y of the left label or icon, computed by setSoftCommand so the label sits centred in an
     * 18-pixel strip at the bottom of the screen.
     */
    private int leftLabelY = 0;
    private int rightLabelY = 0;
    /**
     * These are compared against the raw key code in all three key handlers, never against the
     * game action.
     */
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    

	public GameCanvas() {
		// The platform draws no command bar in full-screen mode, which is why drawSoftKeys paints
		// the labels itself.
		setFullScreenMode(true);
		suppressShowNotify = false;
        hideRequested = false;
		leftCommand = null;
		rightCommand = null;

        leftIcon = null;
        rightIcon = null;
        // -1 is 0xFFFFFFFF, and Graphics uses only its low 24 bits, so this is white.
        setTextColor(-1);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public void setController(GameMIDlet controller) {
		this.controller = controller;
	}
    /**
     * The controller paints first and the soft keys go on top. If the controller throws, the soft
     * keys are skipped for that frame.
     */
    public void paint(Graphics g) {
		try{
        this.controller.paint(g);
        drawSoftKeys(g);
		}catch(Throwable e){}
    }

    protected void keyPressed(int keyCode) {
		try{
        // -6 and -7 are the left and right soft keys; they never reach controller.keyPressed, key repeat or
        // key release.
        if (keyCode == KEY_SOFT_LEFT) {
            if (this.leftCommand != null)
                this.controller.commandAction(this.leftCommand, this);
        } else if (keyCode == KEY_SOFT_RIGHT) {
            if (this.rightCommand != null) {
                this.controller.commandAction(this.rightCommand, this);
            }
        } else {
            this.controller.keyPressed(keyCode);
        }
		}catch(Throwable e){}
    }

    /**
     * Soft keys are filtered out here too, so holding one fires its command only once, from
     * keyPressed.
     */
    protected void keyRepeated(int keyCode) {
		try{
		if(keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT){
			return;
		}else{
			this.controller.keyRepeated(keyCode);
		}
		}catch(Throwable e){}
    }

    protected void keyReleased(int keyCode) {
		try{
		if(keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT){
			return;
		}else{
			this.controller.keyReleased(keyCode);
		}
		}catch(Throwable e){}
	}

    /**
     * Every hide pauses the app through the controller, including hides caused by other screens
     * being set current.
     */
    protected void hideNotify() {
		try{
        this.controller.pauseApp();
		}catch(Throwable e){}
	}

    /**
     * A showNotify triggered by showOnDisplay is consumed here. Any other showNotify counts as a
     * return from an interruption and calls resumeFromBreak.
     */
    protected void showNotify() {
		try{
        if (this.suppressShowNotify) {
            this.suppressShowNotify = false;
        } else {
            this.controller.resumeFromBreak();
        }
		}catch(Throwable e){}
	}

    public void showOnDisplay(boolean show) {
        if (show) {
            // Set before setCurrent so the showNotify it triggers does not call resumeFromBreak; a canvas
            // already shown gets no showNotify, so the flag is left clear.
            this.suppressShowNotify = !this.isShown();
            Display.getDisplay(this.controller).setCurrent(this);
        } else {
            this.hideRequested = true;
        }
    }

	/**
	 * cmd must be non-null. The y example: screenHeight 320 and a font 12 high give 320 - 18 +
	 * ((18 - 12) >> 1) = 305. An icon uses its own height instead.
	 */
	public void setSoftCommand(Command cmd, Image img) {
        int y = 0;
        if (img == null) {
            y = GameMIDlet.screenHeight - 18 + ((18 - font.getHeight()) >> 1);
        } else {
            y = GameMIDlet.screenHeight - 18 + ((18 - img.getHeight()) >> 1);
        }

		// Positive command types (ITEM, SCREEN, OK, HELP) go to the left key and negative ones
		// (BACK, CANCEL, EXIT, STOP) to the right. A second command on the same side replaces the
		// first, and any other type is ignored.
		switch (cmd.getCommandType()) {
		case Command.ITEM:
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
            this.leftCommand = cmd;
            this.leftIcon = img;
            this.leftLabelY = y;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.EXIT:
		case Command.STOP:
            this.rightCommand = cmd;
            this.rightIcon = img;
            this.rightLabelY = y;
			break;
		default:
			break;
		}
	}
	/**
	 * This clears by side, not by identity, so removing any left-type command drops whatever left
	 * command is stored. The label y is left as it was.
	 */
	public void removeSoftCommand(Command cmd) {
		switch (cmd.getCommandType()) {
		case Command.ITEM:
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
                this.leftCommand = null;
                this.leftIcon = null;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.EXIT:
		case Command.STOP:
                this.rightCommand = null;
                this.rightIcon = null;
			break;
		default:
			break;
		}
	}
    public void setTextColor(int color) {
        this.textColor = color;
    }

    private void drawSoftKeys(Graphics g){
		//(用于没有支持软键的手机)
		int top = Math.min(leftLabelY , rightLabelY) - 1;
		g.setClip(0,top, GameMIDlet.screenWidth, GameMIDlet.screenHeight - top);
		g.setFont(font);
		g.setColor(textColor);
		if(leftCommand != null){
			if(leftIcon != null){
				g.drawImage(leftIcon, 2 , leftLabelY, Graphics.LEFT | Graphics.TOP);
			}else{
				int x = 3;
				int y = leftLabelY;
				// Four black copies offset by one pixel form an outline, and the white copy drawn
				// last sits on top, so textColor does not affect labels.
				g.setColor(0x000000);
				g.drawString(leftCommand.getLabel(), x-1, y, Graphics.LEFT | Graphics.TOP);
				g.drawString(leftCommand.getLabel(), x, y-1, Graphics.LEFT | Graphics.TOP);
				g.drawString(leftCommand.getLabel(), x+1, y, Graphics.LEFT | Graphics.TOP);
				g.drawString(leftCommand.getLabel(), x, y+1, Graphics.LEFT | Graphics.TOP);
				g.setColor(0xFFFFFF);
				g.drawString(leftCommand.getLabel(), x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		if(rightCommand != null){
			if(rightIcon != null){
				g.drawImage(rightIcon, GameMIDlet.screenWidth - 2 , rightLabelY, Graphics.RIGHT | Graphics.TOP);
			}else{
				// The right label is anchored by its right edge, 2 pixels in from the screen edge,
				// so its length does not change where it ends.
				int x = GameMIDlet.screenWidth - 2;
				int y = rightLabelY;
				g.setColor(0x000000);
				g.drawString(rightCommand.getLabel(), x-1, y, Graphics.RIGHT | Graphics.TOP);
				g.drawString(rightCommand.getLabel(), x, y-1, Graphics.RIGHT | Graphics.TOP);
				g.drawString(rightCommand.getLabel(), x+1, y, Graphics.RIGHT | Graphics.TOP);
				g.drawString(rightCommand.getLabel(), x, y+1, Graphics.RIGHT | Graphics.TOP);
				g.setColor(0xFFFFFF);
				g.drawString(rightCommand.getLabel(), x, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
    }
}
