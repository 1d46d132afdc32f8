/*
 * Starts the application on a thread launched from the constructor. That thread builds two
 * FileBrowserCanvas screens linked to each other as siblings and stores this MIDlet in the static
 * instance, which FileScanner uses to reach the display. It then shows the first canvas and
 * creates the archive installer, favorites, text editor and memory cleaner.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MrAn extends MIDlet implements Runnable{

    public boolean showingFirst;
    
    public static MrAn instance;
    public FileBrowserCanvas canvasA, canvasB;
    public ArchiveInstaller archiveInstaller;
    public TextEditor textEditor; 
  	public FavoritesScreen favorites;

    
    public MrAn() {
        new Thread(this).start();
    }
    
    public void run(){
    	canvasA = new FileBrowserCanvas();
        canvasB = new FileBrowserCanvas();
        instance = this;
        canvasA.siblingBrowser= canvasB;
        canvasB.siblingBrowser=canvasA;
        // With showingFirst true, switchScreen shows canvasA and leaves the flag false, so the
        // next call shows canvasB.
        showingFirst = true;
        switchScreen();
        archiveInstaller=new ArchiveInstaller();
        favorites=new FavoritesScreen();
        textEditor=new TextEditor();
        new MemoryCleaner();
        
    }
    
    protected void startApp() {
    }
    
    /**
     * Each call flips showingFirst and shows the canvas that was selected before the flip, so calls
     * alternate between canvasA and canvasB.
     */
    public void switchScreen() {
        if (showingFirst) {
        	showingFirst = !showingFirst;
        		Display.getDisplay(this).setCurrent(canvasA);
        } else {
        	showingFirst = !showingFirst;
            Display.getDisplay(this).setCurrent(canvasB);
        }
    }
    

    protected void pauseApp() {
		
    }

    protected void destroyApp(boolean unconditional) {

        notifyDestroyed();
    }
	public void exit(){
		destroyApp(true);
	}
    
    
}
