/*
 * Entry point that builds one GameScreen and one SoundManager on the first start, shows that
 * screen on every start, and clears its static references when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends  MIDlet{

    public static GameScreen scene;
    public static CMIDlet midlet;
    public CMIDlet (){
        midlet = this;
    }

    @Override
    public final void startApp() {
       	// Resuming after a pause reuses the existing scene; the SoundManager object is not stored,
       	// so only its constructor runs.
       	if (scene == null) {
	   		scene = new GameScreen();
	   		new SoundManager();
            
        }
		Display.getDisplay(midlet).setCurrent(scene);
    }

    @Override
    public final void pauseApp() {
    }

    @Override
    public final void destroyApp(boolean unconditional) {
		midlet.notifyDestroyed();
        midlet = null;
        scene = null;
	}
}
