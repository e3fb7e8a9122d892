/*
 * Full-screen MIDP game canvas that passes visibility changes and key presses and releases to
 * AppTHQpuqu. On render it lets AppTHQpuqu draw into the off-screen buffer at the current size,
 * then flushes that buffer to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {
    private Graphics graphics;

    GameView() {
        super(false);
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
    }

    protected final void showNotify() {
        AppTHQpuqu.sync();
    }

    protected final void hideNotify() {
        AppTHQpuqu.suspend();
    }

    protected final void keyPressed(int keyCode) {
        AppTHQpuqu.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQpuqu.onKeyReleased(keyCode);
    }

    protected final void sizeChanged(int width, int height) {
    }

    public final void render() {
        // getGraphics is called again here in case the constructor's call returned null.
        if (this.graphics == null) {
            this.graphics = this.getGraphics();
        }

        AppTHQpuqu.render(this.graphics, this.getWidth(), this.getHeight());
        this.flushGraphics();
    }
}
