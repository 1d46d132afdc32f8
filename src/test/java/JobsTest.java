import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class JobsTest {
    MrAn app;
    FileBrowserCanvas a, b;

    @Before
    public void setUp() throws Exception {
        app = Phone.start();
        a = app.canvasA;
        b = app.canvasB;
    }

    @Test
    public void startListsTheRootsInBothPanes() throws Exception {
        assertEquals("/", a.currentPath);
        assertArrayEquals(new String[] {"c/", "e/"}, a.entries);
        assertArrayEquals(new String[] {"c/", "e/"}, b.entries);
        assertSame(a, javax.microedition.lcdui.Display.getDisplay(app).getCurrent());
    }
}
