/*
 * Mutable record of public fields; the constructor sets its strings to empty, head to "head",
 * offset and tailcount to zero, img and url to null, leaving tailopen and visible false by
 * default.
 */
import java.awt.Image;
import java.net.URL;

class ecompp_tryRec {
    public String tocstr;
    public int tailidx[]; public int tailcount; public boolean tailopen; public boolean visible;
    public String urlstr; public String head; public int offset; public String targetframe;
    public Image img; public URL url;

    public ecompp_tryRec() {
        tocstr = "";
        // Fixed at MAXLINES slots; nothing in this class resizes it.
        tailidx = new int[ecompp_try.MAXLINES];
        tailcount = 0;
        urlstr = "";
        head = "head"; offset = 0; targetframe = "";
        img = null; url = null;
    }
}
