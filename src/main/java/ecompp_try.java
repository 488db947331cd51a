/*
 * Shows a table of contents, read from a text file beside the applet's page, as a collapsible tree
 * of folders and documents; selecting a document shows its image and a second click opens its URL
 * in a frame. init reads the applet parameters, then readfile fills elem and setVisElemv builds
 * foundidxv, the ordered list of visible entries. paint and mouseDown both walk foundidxv and give
 * row n the baseline basey+itemheight*(n+1), so the drawn rows and the click targets line up.
 * mouseDown, keyDown and action change the visible and tailopen flags, clickidx, basey and
 * foundstrindex, then rebuild foundidxv. A background thread repaints every 100 ms, and update
 * double-buffers each frame.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ecompp_try extends Applet implements Runnable {
	TextField textbox,textbox2;
	Checkbox fullview;
	Button resetbutton, searchbutton, openallbutton;
	Panel menupanel=new Panel();
	final static int MAXLINES=39;
	/**
	 * Only indices below elemcount are filled; readfile stops reading once all MAXLINES slots are
	 * used.
	 */
	ecompp_tryRec[] elem = new ecompp_tryRec[MAXLINES];
	int layoutcount;
	int urlcount;
	String tok0,tok1,tok2,tok3;
	/**
	 * Advanced only when an entry's url line is read, so an entry without a url line is never
	 * counted.
	 */
	int elemcount;
	int argselected=-1;
	/**
	 * Counts the matches, and the heads made visible, during the last find; above zero it puts
	 * paint and mouseDown into find mode.
	 */
	int foundstrindex;
	Thread thread;
	int basex=35; //upper left coord x,y where rect should be displayed
	int basey=50;
	int prev_x,prev_y;
	int mousemoved;
	int mousex,mousey;	/* x,y coordinates related to java events */
	Image offscreen;
	Dimension offscreensize;
	Graphics offgraphics;
	/**
	 * Holds Integer indices into elem of the visible entries, in ascending order; setVisElemv
	 * rebuilds it after every change.
	 */
	Vector foundidxv=new Vector(50,10);
	int headvisible;
	int lastidx;
	
	Font fm=new Font("Helvetica",Font.PLAIN,14);	//default font
	Font fm2=new Font("Helvetica",Font.BOLD,12);	//default font
	String msg1="";
	String msg2="";
	String txtfile;
	String keepbuttons;
	int fontpointsize;
	int itemheight;
	int width; //parameters related to paint methods
	int txtcolor;
	int highlightcolor;
	int symbolcolor;
	/**
	 * Maps a child's index to its head's index; closing a nested folder and a find both use it to
	 * reach the parent.
	 */
	Hashtable headidxlookup=new Hashtable(101);
	InputStream is;

	/**
	 * Fixed home position: keys and Reset restore basex/basey from these, and paint uses BASEY as
	 * the line above which rows are hidden.
	 */
	int BASEX=35; //upper left coord x,y where rect should be displayed
	int BASEY=50;
	int bgcolor;
	Date mindate, maxdate, today=new Date();
	MediaTracker mt=new MediaTracker(this);	/* tracks loading of the images */
	/**
	 * Selected document entry, or -1 for none; paint draws its image and highlights its title.
	 */
	int clickidx=-1;
	int docidx=-1;
	String targetframe;
	String welcomeimgstr;
	Image welcomeimg;

	public void init() {

		String str;
		// An absent parameter falls back to its default. Numeric parameters go through
		// Integer.parseInt, and colours are parsed as hex, so a malformed value throws
		// NumberFormatException out of init.
		if( (str=getParameter("TXTFILE")) !=null) txtfile=str; else txtfile="stocgen.txt";
		if( (str=getParameter("KEEPBUTTONS")) !=null) keepbuttons=str; else keepbuttons="yes";
		if( (str=getParameter("TARGETFRAME")) !=null) targetframe=str; else targetframe="_blank";
		if( (str=getParameter("BGCOLOR")) !=null) bgcolor=Integer.parseInt(str, 16); else bgcolor=Integer.parseInt("ffffff", 16);
		if( (str=getParameter("WELCOMEIMG")) !=null) welcomeimgstr=str; else welcomeimgstr="";
		setBackground(new Color(bgcolor));


		if( (str=getParameter("BASEX")) !=null) BASEX=Integer.parseInt(str); else BASEX=35;
		if( (str=getParameter("BASEY")) !=null) BASEY=Integer.parseInt(str); else BASEY=50;

		if( (str=getParameter("SYMBOLCOLOR")) !=null) symbolcolor=Integer.parseInt(str, 16); else symbolcolor=Integer.parseInt("000088", 16);
		if( (str=getParameter("ITEMHEIGHT")) !=null) itemheight=Integer.parseInt(str); else itemheight=24;
		if( (str=getParameter("TEXTCOLOR")) !=null) txtcolor=Integer.parseInt(str, 16); else txtcolor=Integer.parseInt("aa6666", 16);
		if( (str=getParameter("HIGHLIGHTCOLOR")) !=null) highlightcolor=Integer.parseInt(str, 16); else highlightcolor=Integer.parseInt("000088", 16);
		String docfont, folderfont, docfontstyle, folderfontstyle, myTOC;

		if( (str=getParameter("DOCFONTNAME")) !=null) docfont=str; else docfont="Helvetica";
		if( (str=getParameter("FOLDERFONTNAME")) !=null) folderfont=str; else folderfont="Helvetica";
		if( (str=getParameter("DOCFONTSTYLE")) !=null) docfontstyle=str; else docfontstyle="bold";
		if( (str=getParameter("FOLDERFONTSTYLE")) !=null) folderfontstyle=str; else folderfontstyle="italic";
		if( (str=getParameter("FONTPOINTSIZE")) !=null) fontpointsize=Integer.parseInt(str); else fontpointsize=14;
 
		// Any style string other than bold, italic or plain gives bold italic; fm is later used
		// for leaf entries and fm2 for entries with children.
		if (docfontstyle.equals("bold")) fm=new Font(docfont, Font.BOLD, fontpointsize); 
		else if (docfontstyle.equals("italic")) fm=new Font(docfont, Font.ITALIC, fontpointsize); 
		else if (docfontstyle.equals("plain")) fm=new Font(docfont, Font.PLAIN, fontpointsize); 
		else fm=new Font(docfont, Font.BOLD+Font.ITALIC, fontpointsize); //bold italic font
		if (folderfontstyle.equals("bold")) fm2=new Font(folderfont, Font.BOLD, fontpointsize); 
		else if (folderfontstyle.equals("italic")) fm2=new Font(folderfont, Font.ITALIC, fontpointsize); 
		else if (folderfontstyle.equals("plain")) fm2=new Font(folderfont, Font.PLAIN, fontpointsize); 
		else fm2=new Font(folderfont, Font.BOLD+Font.ITALIC, fontpointsize); //bold italic font
		if( (str=getParameter("COPYRIGHT")) !=null) myTOC=str; else myTOC="";

		// The panel, buttons and textbox exist only with "yes"; the rest of the code checks the
		// same flag before drawing the top line or clearing the textbox.
		if (keepbuttons.equals("yes")) {
			add("Center",menupanel);
			resetbutton=new Button("Reset");
			menupanel.add(resetbutton);
			searchbutton=new Button("Find");
			menupanel.add(searchbutton);
			textbox=new TextField(10);
			menupanel.add(textbox);
		}
		basex=BASEX;		/* pixel location for the root node */
		basey=BASEY;		/* pixel location for the root node */
		if (myTOC.indexOf("Jane Example")>=0) readfile();
		int i;
		// A malformed url leaves only its own entry without a URL object.
		for(i=0;i<elemcount;i++){
			try {
				if (elem[i].urlstr.length() > 0){
					// Relative entries are resolved against the page's base; entries without a url
					// keep a null url, which mouseDown checks before opening anything.
					elem[i].url = new URL(getDocumentBase(), elem[i].urlstr);
				}
			} catch (MalformedURLException e) {}
		}

		// getImage returns before the image has loaded; the welcome image is not registered with
		// mt and is drawn only while nothing is selected.
		if (welcomeimgstr.length()>0) welcomeimg=getImage(getDocumentBase(), welcomeimgstr);
	}


	/**
	 * Reads the table of contents into elem. Each entry takes two lines: a number line (level,
	 * quoted title, quoted image name) and a line starting with a word, whose following quoted
	 * string is the url. Only the url line commits the entry by advancing elemcount; until then, a
	 * later number line reuses the same slot. At most MAXLINES entries fit; reading stops there.
	 */
	public void readfile() {
		URL aURL;
		int col=0,colurl=0,istoc=0;
		StreamTokenizer st;
		int level, head=-1, oldlevel=0;
		Hashtable oldheads=new Hashtable(101);
		InputStream is=null;
		try {
			aURL = new URL(getDocumentBase(), txtfile);
			// If the file cannot be opened, a status message is shown and elem stays empty.
			is=aURL.openStream();
		} catch (Exception ex) {
			showStatus("no txt");
			return;
		} 

		st = new StreamTokenizer(is);
		st.whitespaceChars(58,58); // treat ':' (char code 58) as a separator
		// End-of-line tokens let each line reset the column state below.
		st.eolIsSignificant(true);
		try {
			readloop:
			while(elemcount<MAXLINES){
				switch (st.nextToken()){
				case StreamTokenizer.TT_EOL:
					// col counts tokens on the current line, istoc marks a number line and colurl
					// marks a url line.
					col=0;istoc=0;colurl=0;
					break;
				case StreamTokenizer.TT_EOF:
					col=0;istoc=0;colurl=0;
					is.close(); 
					break readloop;
				case StreamTokenizer.TT_WORD:
					// a line starting with a word carries a url
					if (col==0) {
						colurl=1;
						col++;
					}
					break;
				case StreamTokenizer.TT_NUMBER:
					// Only the first number on a line starts an entry; later numbers just advance
					// col.
					if (istoc==0 && col==0) {
						istoc++;
						level=(int)st.nval;
						// The slot is filled but not committed; a second number line before a url
						// line overwrites this same slot.
						elem[elemcount]=new ecompp_tryRec();
						
						
						// The indentation is 5 pixels per level, so level 3 gives 15, which paint
						// adds to x.
						elem[elemcount].offset=level*5; // compute relative shift
						// determination of head
						if(oldlevel>0 && level > oldlevel) {
							head=elemcount-1;
							oldheads.put(new Integer(level), new Integer(head));
  						}
						// On going back up, the head remembered for that level is restored, or -1
						// if none was stored; a same-level entry keeps the current head.
						if (oldlevel>0 && level < oldlevel)
							if (oldheads.get(new Integer(level)) != null) {
								head=(Integer)oldheads.get(new Integer(level));
							} else
								head=-1;
						oldlevel=level;
					}
					col++;
					break;
				default:
					// The first quoted string after the number is the title.
					if(istoc!=0 && col==1){	    // toc
						elem[elemcount].tocstr = st.sval;
						elem[elemcount].tailcount=0;
						// A null head marks a root: roots are visible after loading and after
						// Reset or HOME.
						if (oldlevel==1) elem[elemcount].head=null;

						/* default behavior for new elems */
						elem[elemcount].visible=false;
						elem[elemcount].tailopen=false;

						if (oldlevel>1){
							if (head >=0) {
								// The new entry is appended to its head's child list, and the
								// reverse link goes into headidxlookup.
								elem[head].tailidx[elem[head].tailcount++]=elemcount;
								/* reverse lookup table for head elems */
								headidxlookup.put(new Integer(elemcount), new Integer(head));
							}
						} 
						col++;
						break;
					}
					if (istoc!=0 && col==2) {
						// The second quoted string names the entry's image, registered with mt
						// under the entry's index, so paint waits for it.
						elem[elemcount].img = getImage(getDocumentBase(),  st.sval);
						mt.addImage(elem[elemcount].img, elemcount);
        					break;
					}
					if (colurl != 0 && col==1){
							// The first string after the leading word is the url, and committing
							// the entry here is what advances to the next slot.
							elem[elemcount].urlstr = st.sval;
							elemcount++;
					}
					break;
				}
			}
			if (elemcount==MAXLINES) is.close(); // the rest of a longer file is left unread
		} catch (IOException e) {}

// set visibility of head elems
		int i;
		// Only roots start out visible; every folder starts closed.
		for (i=0;i<elemcount;i++) {
			if (elem[i].head==null) elem[i].visible=true;
		}
		setVisElemv();
	}


	/**
	 * Overrides update so repaint no longer clears the window first. Each frame is drawn into an
	 * offscreen image, recreated when the applet size changes, then copied in one step.
	 */
	public void update(Graphics g) {
                Dimension d = size();

                // Create the offscreen buffer if it doesn't exist
                // or is the wrong size.
                if (offscreen == null ||
                        d.width != offscreensize.width ||
                        d.height != offscreensize.height) {
                        offscreen = createImage(d.width, d.height);
                        offscreensize = d;
                        offgraphics = offscreen.getGraphics();
                }

                // Erase the background.
                offgraphics.setColor(getBackground());
                offgraphics.fillRect(0, 0, d.width, d.height);

                // Do normal redraw.
                paint(offgraphics);

                // Transfer offscreen to window.
                g.drawImage(offscreen, 0, 0, null);
	}

	/**
	 * HOME collapses the tree to its roots and leaves find mode, END opens every entry, the paging
	 * and arrow keys shift basey, and LEFT/RIGHT move the selection.
	 */
	public boolean keyDown(Event evt,int key){
		switch (key){	
		case Event.HOME:
			argselected=-1;clickidx=-1;
			foundstrindex=0;
			int i;
			for(i=0;i<elemcount;i++){
				elem[i].visible=false;
				if (elem[i].head==null) elem[i].visible=true;
				elem[i].tailopen=false;
			}
			basex=BASEX;basey=BASEY;
			
			setVisElemv();
			return true;
		case Event.END:
			for(i=0;i<elemcount;i++){
				elem[i].visible=true;
				elem[i].tailopen=true;
			}
			
			setVisElemv();
			return true;
		case Event.PGUP:
			// Ctrl+PgUp returns to the top; plain PgUp moves the rows down 100 pixels.
			if (evt.controlDown()) basey=BASEY;
			else basey=basey+100;
			return true;
		case Event.PGDN:
			if (evt.controlDown()) {
				// Places the last row's baseline one item above the bottom edge. With 30 rows,
				// itemheight 24, basey 50 and height 400, basey becomes 50-370-24=-344, so the
				// last baseline is -344+720=376.
				if (foundidxv.size()*itemheight+basey>bounds().height) basey=basey-(foundidxv.size()*itemheight+basey-bounds().height)-itemheight;
			} else basey=basey-100;
			return true;
		case Event.UP:
			basey=basey+50;
			return true;
		case Event.DOWN:
			basey=basey-50;
			return true;
		case Event.LEFT:
			int ii=clickidx-1;
			// Moves only to the adjacent index in file order, and only when that entry has no
			// children, so a folder blocks the move.
			if (ii>=0 && elem[ii].tailcount==0) clickidx--;
			return true;
		case Event.RIGHT:
			ii=clickidx+1;
			if (ii<elemcount && elem[ii].tailcount==0) clickidx++;
			return true;
		}
		return false;
	}

	/**
	 * Acts only on single clicks. Each row's baseline is recomputed as in paint, and a click left
	 * of basex inside yline-fontpointsize-5..yline+5 hits that row. With basey 50, itemheight 24
	 * and size 14, row 0 covers y 55..79.
	 */
	public synchronized boolean mouseDown(Event evt,int x,int y){
		int ii=0,jj=0,kk=0;
		int i, k=0, realnumber=0;

		if (evt.clickCount==1) {
			// In find mode, folders take up a row but ignore clicks, while leaves can be selected
			// and opened.
			if (foundstrindex>0) {
				realnumber = 0;
	                	for(kk=0;kk < foundidxv.size();kk++) {
        	                	k=((Integer)(foundidxv.elementAt(kk))).intValue();
					if (elem[k].tailcount > 0) {
						realnumber++;
						continue;
					}
					if (evt.x< basex && evt.y>= basey+(itemheight)*(realnumber+1)-fontpointsize-5 && evt.y<= basey+(itemheight)*(realnumber+1)+5) {
						clickidx=k;
						return true;
					} else  if (clickidx==k && evt.x>=basex && evt.y>=basey && elem[k].url != null){
						getAppletContext().showDocument(elem[k].url, targetframe);
						return true;
					}
					realnumber++;
				}
				return true;
			} else {
				realnumber = 0;
	                	for(kk=0;kk < foundidxv.size();kk++) {
					k=((Integer)(foundidxv.elementAt(kk))).intValue();
					if (elem[k].tailcount > 0) {
						// Opening a closed folder first hides every entry whose tailopen is false,
						// then shows this folder and its direct children, so only open folders and
						// the new children stay listed.
						if (!elem[k].tailopen){
							if (evt.x< basex && evt.y>= basey+(itemheight)*(realnumber+1)-fontpointsize-5 && evt.y<= basey+(itemheight)*(realnumber+1)+5) {

								if (evt.x < basex) { /* toggle TOC */
									for (i=0;i<elemcount;i++){
										if (elem[i].tailopen==false) elem[i].visible=false;
									}
									elem[k].tailopen=true;
									elem[k].visible=true;
									for(i=0; i<elem[k].tailcount; i++) {
										ii = elem[k].tailidx[i];
										elem[ii].visible = true;
									}
									setVisElemv();
									// foundidxv was just rebuilt, so the loop must stop here
									// rather than keep walking the changed list.
									break;
								} 
							} else realnumber++;
						} else if  (elem[k].tailopen){
							if (evt.x< basex && evt.y>= basey+(itemheight)*(realnumber+1)-fontpointsize-5 && evt.y<= basey+(itemheight)*(realnumber+1)+5) {
								if (evt.x < basex) {
									// Closing re-shows the folder's siblings: every root if it is
									// a root, otherwise every child of its head found through
									// headidxlookup. It then hides its own children and closes any
									// open descendant folders.
									elem[k].tailopen=false;
									if (elem[k].head==null) {
										for (i=0;i<elemcount;i++){
											if (elem[i].head==null) {
												elem[i].visible=true;
											}	
										}
									} else {
										ii=(Integer)headidxlookup.get(new Integer(k));
										for(i=0; i<elem[ii].tailcount; i++) {
											jj=elem[ii].tailidx[i];
											elem[jj].visible=true;
										}
									}
									for(i=0; i<elem[k].tailcount; i++) {
										jj=elem[k].tailidx[i];
										elem[jj].visible=false;
										if (elem[jj].tailcount > 0 && elem[jj].tailopen) {
											elem[jj].tailopen=false;
											closetails(jj);
										}
									}
									setVisElemv();
									break;
								} 
							} else realnumber++;
						}
					} else {
						// A leaf in view mode uses the same select-then-open logic as in find
						// mode.
						if (evt.x< basex && evt.y>= basey+(itemheight)*(realnumber+1)-fontpointsize-5 && evt.y<= basey+(itemheight)*(realnumber+1)+5) {
							clickidx=k;
							return true;
						} else  if (clickidx==k && evt.x>=basex && evt.y>=basey && elem[k].url != null){
							getAppletContext().showDocument(elem[k].url, targetframe);
							return true;
						}
						realnumber++;
					}
				} // for 
				return true;
			}
		}
		return true;
	}
	/**
	 * Hides every descendant of entry l and marks open sub-folders closed, recursing one level per
	 * nested open folder.
	 */
	public void closetails(int l){
		int i;
		for(i=0; i<elem[l].tailcount; i++) {
			int jj=elem[l].tailidx[i];
			elem[jj].visible=false;
			if (elem[jj].tailcount > 0  && elem[jj].tailopen) {
				elem[jj].tailopen=false;
				closetails(jj);
			}
		}
	}
	public boolean action(Event evt,Object arg){
		String searchstr=null;
		if (evt.target == textbox || evt.target==searchbutton) {
			// The match is a case-insensitive substring test; an empty search matches every title,
			// since indexOf of an empty string returns 0.
			searchstr=textbox.getText().toLowerCase();
			foundstrindex=0;
			int i;
			for(i=0;i<elemcount;i++){
				elem[i].visible=false;
				String compstr = elem[i].tocstr.toLowerCase();
				if (searchstr != null && compstr.indexOf(searchstr,0) >= 0) {
					// Each match also makes its whole chain of heads visible, so parents are
					// listed above their matched children.
					if (elem[i].head != null) setAllHeadsVisible(i);
					elem[i].visible=true;
					foundstrindex++;
				}
			}
			// foundstrindex above 0 switches paint and mouseDown into find mode until Reset or
			// HOME; with no match the row list is left empty.
			if (foundstrindex>0) argselected=1;
			setVisElemv();
			return true;
		} else if (evt.target == resetbutton) {
			// Restores the startup state: no selection, find mode off, home scroll position, all
			// folders closed and only roots visible.
			argselected=-1;clickidx=-1;
			foundstrindex=0;
			if (foundidxv!=null) foundidxv.removeAllElements();
			int i;
			for(i=0;i<elemcount;i++){
				elem[i].visible=false;
				elem[i].tailopen=false;
			}
			if (keepbuttons.equals("yes")) textbox.setText("");
			basex=BASEX;basey=BASEY;
			for(i=0;i<elemcount;i++) {
				if (elem[i].head==null) {
					elem[i].visible=true;
				}
			}
			setVisElemv();
			return true;
		} else return false;
	}

	public void setVisElemv(){
		if (foundidxv!=null) foundidxv.removeAllElements(); // clear the previous list
		int i;
		for(i=0;i<elemcount;i++) {
			// Ascending index order is file order, so each head comes before its children in the
			// drawn list.
			if (elem[i].visible) foundidxv.addElement(new Integer(i));
		}
	}
	/** walks up the chain of heads until the root is reached */
	public int setAllHeadsVisible(int i) {
		// Each ancestor is made visible after its own ancestors, and each one adds one to
		// foundstrindex.
		int h=(Integer)headidxlookup.get(new Integer(i));
		if (elem[h].head!=null) setAllHeadsVisible(h);
		elem[h].visible=true;
		foundstrindex++;
		return 0;
	}

		/**
		 * Draws the frame lines and the welcome image, then nothing more until mt reports every
		 * entry image loaded. After that it draws the selected entry's image at BASEX+1,BASEY+1
		 * and the rows from foundidxv, in find mode or tree view.
		 */
		public void paint(Graphics offgraphics){
		int realnumber=0;
		int j=0;
		int yline=0;
		int offset=0;
		int k=0;

		if (keepbuttons.equals("yes")){
			offgraphics.setColor(new Color(symbolcolor));
			offgraphics.drawLine(0,BASEY,bounds().width,BASEY); // top horizontal line
			offgraphics.drawLine(BASEX,BASEY,BASEX,bounds().height); // separating vertical line
		} else {
			offgraphics.setColor(new Color(symbolcolor));
			offgraphics.drawLine(BASEX,0,BASEX,bounds().height); // separating vertical line
		}

		// The welcome image and a selected entry's image occupy the same spot, so the welcome
		// image shows only with no selection.
		if (welcomeimgstr.length() > 0 && clickidx==-1) {
			offgraphics.drawImage(welcomeimg, BASEX+1, BASEY +1, this);
		}

		offgraphics.setColor(new Color(txtcolor));

	        if (mt.checkAll(true)){ /* true starts loading images not loaded yet */
			/*********************** display image of the selected doc *****/
			if (clickidx >= 0) {
				offgraphics.drawImage(elem[clickidx].img, BASEX+1, BASEY+1, this);
			}

			if (foundstrindex>0) { /* find mode */
				
	                	// Find-mode text starts at offset-20+2.3*fontpointsize; a level-2 entry at
	                	// size 14 starts at 10-20+32=22.
	                	for(int kk=0;kk < foundidxv.size();kk++) {
        	                	k=((Integer)(foundidxv.elementAt(kk))).intValue();
					yline=basey+(itemheight)*(realnumber+1);
					offset=elem[k].offset;
					offset=offset-20;
					// Rows whose top lies above BASEY are skipped but still counted, so the
					// remaining rows keep the same positions mouseDown computes.
					if (yline-itemheight<BASEY) {
						realnumber++;
						continue;
					}
					// Hover uses the last mouseMove position and the same band as mouseDown; a
					// hovered row is drawn highlighted and skips the normal drawing.
					if (mousemoved==1 && mousex < basex && mousey >= yline-fontpointsize-5 && mousey <= yline+5) {
						offgraphics.setColor(new Color(highlightcolor));
						if (elem[k].tailcount > 0) { /* is composite */
							offgraphics.setFont(fm2);
							offgraphics.drawString( elem[k].tocstr.trim(), offset+(int)(2.3*fontpointsize), yline);
						} else {
							offgraphics.setFont(fm);
							offgraphics.drawString( elem[k].tocstr.trim(), offset+(int)(2.3*fontpointsize), yline);
						}
						realnumber++;
						continue; //go to next k
					} else if (clickidx==k) {
							offgraphics.setColor(new Color(highlightcolor));
					} else{
						offgraphics.setColor(new Color(txtcolor));
					}
					if (elem[k].tailcount > 0) { // composite TOC
							offgraphics.setFont(fm2);
							offgraphics.drawString( elem[k].tocstr.trim(), offset+(int)(2.3*fontpointsize), yline);
					} else{
						offgraphics.setFont(fm);
						offgraphics.drawString( elem[k].tocstr.trim(), offset+(int)(2.3*fontpointsize), yline);
					}
					realnumber++;
				}
			} else { /* view mode; foundstrindex <= 0 */
				
			int rr=0;
	                while(rr<foundidxv.size()){
        	                j=((Integer)(foundidxv.elementAt(rr))).intValue();
				offset=elem[j].offset;
				// Every row keeps its count whether drawn or not; it is drawn only while
				// yline-itemheight/2 is at or below BASEY, and clipped rows are counted below.
				yline=basey+(itemheight)*(realnumber+1);
				if (mousemoved==1 && mousex < basex &&  mousey >= yline-fontpointsize-5 && mousey <= yline+5) {
					offgraphics.setColor(new Color(highlightcolor));
				} else
					offgraphics.setColor(new Color(txtcolor));

				/*********************** draw only visible items below the top line */
				if (elem[j].visible && (yline-itemheight/2)>=BASEY) {
				/*********************** head element */
				if (elem[j].head==null){ // for top level elements
					// Roots draw their symbol at x 15 with no indentation: a triangle for folders,
					// a box for leaves.
					if (elem[j].tailcount > 0) {
						offgraphics.setFont(fm2);
					} else {
						offgraphics.setFont(fm);
					}
					if (elem[j].tailcount > 0 && elem[j].tailopen) {
						drawOpentria(offgraphics, yline, 0, offgraphics.getColor());
					} else {
						Color color2plot=offgraphics.getColor();
						if (elem[j].tailcount==0) {
							offgraphics.setColor(new Color(symbolcolor));
							// The leaf box is 0.43 by 0.8 font sizes, standing on the baseline; at
							// size 14 it is 6 by 11 pixels.
							offgraphics.drawRect(15,yline-(int)(fontpointsize*0.8),(int)(fontpointsize*0.43),(int)(fontpointsize*0.8));
							offgraphics.setColor(color2plot);
						} else {
							drawClosetria(offgraphics, yline, 0, offgraphics.getColor());
						}
					}
					if(clickidx==j) offgraphics.setColor(new Color(highlightcolor));
					// Text starts one font size right of the symbol column.
					offgraphics.drawString( elem[j].tocstr.trim(), 15+fontpointsize, yline);
					elem[j].visible=true;
					realnumber++;
				} else {
					// Non-root rows shift their symbol and text right by the entry's offset.
					if (elem[j].tailcount > 0) {
						offgraphics.setFont(fm2);
					} else {
						offgraphics.setFont(fm);
					}
					Color color2plot=offgraphics.getColor();
					if (elem[j].tailcount==0) {
						offgraphics.setColor(new Color(symbolcolor));
						offgraphics.drawRect(offset+15,yline-(int)(fontpointsize*0.8),(int)(fontpointsize*0.43),(int)(fontpointsize*0.8));
						offgraphics.setColor(color2plot);
					}

					if (elem[j].tailcount > 0) {
						if (elem[j].tailopen){
							drawOpentria(offgraphics, yline, offset, offgraphics.getColor());
						} else {
							drawClosetria(offgraphics, yline, offset, offgraphics.getColor());
						}
					}
					if(clickidx==j) offgraphics.setColor(new Color(highlightcolor));
					offgraphics.drawString( elem[j].tocstr.trim(), offset+15+fontpointsize, yline);
					elem[j].visible=true;
					realnumber++;
				}
				}
				// Rows clipped above the top line still take a row number, which keeps the drawing
				// aligned with mouseDown's row count.
				if(elem[j].visible && (yline-itemheight/2)<BASEY) realnumber++;
				rr++;
			}
			}// default viewing mode
		} else {
			offgraphics.drawString("Loading images...", bounds().width/4, bounds().height/2);
		}
	}
	/**
	 * Draws a downward triangle, with its top edge 0.6 font sizes above the baseline and its apex
	 * on the baseline. At size 14 the top edge runs from x 12 to 21 and the apex is at 16, plus
	 * offset; the caller's colour is restored.
	 */
	public void drawOpentria(Graphics g, int yline, int offset, Color color2plot) {
		int [] pox = new int[4];
		int [] poy = new int[4];
		pox[0]=12+offset; pox[1]=pox[0]+(int)(fontpointsize*0.7); pox[2]= pox[0]+(int)(fontpointsize*.7/2); pox[3]=pox[0];
		poy[0]=yline-(int)(fontpointsize*0.6); poy[1]=yline-(int)(fontpointsize*0.6); poy[2]=yline; poy[3]=yline-(int)(fontpointsize*0.6);
		g.setColor(new Color(symbolcolor));
		g.drawPolygon(pox, poy, 4);
		g.setColor(color2plot);
	}
	/**
	 * Draws a right-pointing triangle, with a vertical edge at x 15+offset spanning one font size
	 * and its apex halfway up. At size 14 the apex is at 15+6 and 7 pixels above the baseline.
	 */
	public void drawClosetria(Graphics g, int yline,int offset, Color color2plot) {
		int [] pox = new int[4];
		int [] poy = new int[4];
		pox[0]=15+offset; pox[1]=pox[0]; pox[2]=15+(int)(fontpointsize/2.2)+offset; pox[3]=pox[0];
		poy[0]=yline-fontpointsize; poy[1]=yline; poy[2]=yline-fontpointsize/2; poy[3]=yline-fontpointsize;
		g.setColor(new Color(symbolcolor));
		g.drawPolygon(pox, poy, 4);
		g.setColor(color2plot);
	}
	/**
	 * Each start creates a new repaint thread.
	 */
	public void start(){
		thread=new Thread(this);
		thread.start();
	}
	/**
	 * Timer-driven repaint is what makes hover highlighting appear, since mouseMove only records
	 * the position.
	 */
	public void run(){
		while(true){
			try{Thread.currentThread().sleep(100);}
			catch(InterruptedException e){}
			this.repaint();
		}
	}
	/**
	 * Only records the pointer; the highlight appears on the next timed repaint.
	 */
	public synchronized boolean mouseMove(Event evt,int x,int y){
		mousemoved=1;
		mousex=x;
		mousey=y;
		return true;
	}
	/**
	 * Halts the repaint thread and clears the reference so the next start creates a fresh one.
	 */
	public void stop(){
		if(thread != null){
			thread.stop();
			thread=null;
		}
	}
}
