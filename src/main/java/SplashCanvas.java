/*
 * Draws either a timed full-screen splash or an about screen, depending on which constructor ran.
 * The Display constructor shows the splash at once and remembers the next screen. In splash mode,
 * showNotify schedules an MClosure after one second, and a key press or a scheduling failure calls
 * dismiss. dismiss cancels the timer, starts capture when the next screen is the camera canvas,
 * then shows that screen. The title and version constructor builds a header, picture and text
 * layout instead, and scaleImage resizes pictures for both modes.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
	private Display display;
	private Displayable previous;
	private CameraCanvas cameraCanvas;
	private Timer timer = new Timer();
	private Image image = null;
	private boolean showingSplash = false;
	private String title;
	private String version;
	
	public int headerHeight;
	public int originX;
	public int originY;
	public int width;
	public int height;
	private Image icon;
	private boolean iconLoaded;
	private int textBlockHeight;
	private String appTitle = "";
	
	
	public SplashCanvas(Display display, Displayable next) {
		showingSplash = true;
		this.display = display;
		setFullScreenMode(true);
		width = this.getWidth();
		height = this.getHeight();
		// The camera canvas is recognised only by the text its toString returns, and only then is
		// it cast.
		if (next.toString().equals("CameraCanvas")){
			this.cameraCanvas = (CameraCanvas)next;
		}
		this.previous = next;
		
		try {
			image = Image.createImage("/scanlife.PNG");
			if (image.getHeight()>getHeight() || image.getWidth() > getWidth()){
				// Fits the picture to the screen height and keeps its aspect ratio: a 200x400
				// image on a 320-high screen becomes 160x320. A load failure leaves image null,
				// and paint then skips the picture.
				int dx = height * image.getWidth() / image.getHeight();
				image = this.scaleImage(image, dx, height);
			}
		}catch (IOException e) {		
		}
		// This is a provisional value; loadIcon replaces it with the icon height plus 3 when the
		// icon loads.
		headerHeight = Ui.headerFont.getHeight() + 5;
		loadIcon();

		display.setCurrent(this);
		repaint();
	}
	
	public SplashCanvas(String title, String version) {
		appTitle = Messages.getMessage("appTitlemovicode");
	
		 
		this.title = title;
		this.version = version;
		width = this.getWidth();
		height = this.getHeight();
		headerHeight = Ui.headerFont.getHeight() + 5;
		loadIcon();
		showingSplash = false;
		// the about screen schedules nothing, so its timer thread is ended at once
		timer.cancel();
		textBlockHeight  = Ui.textFont.getHeight() * 5;
		
		try {
			image = Image.createImage("/scanlife_about.PNG");
			// Stretched to the full width and to the height below the header, without keeping the
			// aspect ratio.
			image = scaleImage(image, width, height - headerHeight);
		} catch (IOException e) {
			System.err.println("Unable to locate or read .png file" + e.getMessage());
		}
	}
	
	public void loadIcon() {
		try {
			icon = Image.createImage("/icon.png");
			iconLoaded = true;
			headerHeight = icon.getHeight() + 3;
		} catch (IOException e) {
			System.err.println("Unable to locate or read .png file" + e.getMessage());
		}					
	}
	
	private void drawHeader(Graphics g){
		String labelStr = Messages.getMessage("aboutTite");
 		
		g.setColor(0xffffff); // white
		g.fillRect(originX, originY, width, height);
		g.setColor(0x000000); // black
		g.drawLine(originX, originY + headerHeight, width, originY + headerHeight);
		g.setColor(0xb0c4de);
		g.fillRect(originX, originY, width,headerHeight);
		if (icon != null && iconLoaded){
			g.drawImage(icon, originX + 3, originY + 3, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(0x000000); // black
		g.setFont(Ui.headerFont);
		g.drawString(labelStr, (width)>>1, originY + (headerHeight - g.getFont().getHeight())>>1, Graphics.TOP | Graphics.HCENTER);
	}
	
	public void paint(Graphics graphics) {
		// fill in the background
		
		draw: {
			int splashWidth = getWidth();
		
			int splashHeight = getHeight();
			
			graphics.setColor(227, 228, 236);
			graphics.fillRect(0, 0, splashWidth, splashHeight);
			
			if (!showingSplash){
				drawHeader(graphics);
			}

			if (image == null) {
				break draw;
			}
	
			// draw the image, centered horizontally
			int imgX = (splashWidth - image.getWidth())>>1;  
			if (!showingSplash){
				int imgY = headerHeight + 2;
				graphics.drawImage(image, imgX, imgY, Graphics.LEFT | Graphics.TOP);
			}
			else {
				int imgY = (splashHeight- image.getHeight())>>1;
				graphics.drawImage(image, imgX, imgY, Graphics.LEFT | Graphics.TOP);
			}
			if (!showingSplash){				
				graphics.setColor(0x000000); // black
				graphics.setFont(Ui.textFont);
				int fontHeight = graphics.getFont().getHeight();
							
				int topOffset = (this.height - this.headerHeight - image.getHeight());
				int labelXOffset = this.width/2;
				
				// When three text lines fit below the picture, the baseline sits one font height
				// below the picture's bottom; otherwise it sits two font heights above the screen
				// bottom. With height 320, header 20, picture 200 and font 15 the baseline is 235,
				// so the title ends at 215 and the version at 234.
				if ( topOffset >= 3 * fontHeight )
					topOffset = splashHeight - topOffset + fontHeight;
				else
					topOffset = splashHeight - 3 * fontHeight + fontHeight;
				
				int labelYOffset = topOffset;
				if (title != null) {
					graphics.drawString(title, labelXOffset, labelYOffset - 20, Graphics.HCENTER
					| Graphics.BOTTOM);
				}
				labelYOffset += graphics.getFont().getHeight();
				
				labelYOffset += 2;
				if (version != null) {
					graphics.drawString(Messages.getMessage("versionLabel") + " " + version,
							labelXOffset, labelYOffset - 18, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			return;
		}
	}
	
	public void keyPressed(int keyCode){
		// The about screen ignores keys, while the splash closes on any key.
		if (!showingSplash)
			return;
		
		dismiss();
	}

	private Image scaleImage(Image src, int w2, int h2) {
		int w1 = src.getWidth();
		int h1 = src.getHeight();

		Image tmp = Image.createImage(w2, h1);
		Graphics g = tmp.getGraphics();
		// Nearest-neighbour scaling in 16.16 fixed point, first by columns, then by rows. Each
		// one-pixel clip draws the source shifted so that source column pos>>16 lands there, and
		// pos starts half a step in so it samples pixel centres. Shrinking 200 to 100 wide gives
		// ratio 2<<16 and picks columns 1, 3, 5 and so on.
		int ratio = (w1 << 16) / w2;
		int pos = ratio / 2;
		for (int x = 0; x < w2; x++) {
			g.setClip(x, 0, 1, h1);
			int dx = x - (pos >> 16);
			g.drawImage(src, dx, 0, Graphics.LEFT | Graphics.TOP);
			pos += ratio;
		}

		Image dst = Image.createImage(w2, h2);
		g = dst.getGraphics();
		ratio = (h1 << 16) / h2;
		pos = ratio / 2;
		for (int y = 0; y < h2; y++) {
			g.setClip(0, y, w2, 1);
			int dy = y - (pos >> 16);
			g.drawImage(tmp, 0, dy, Graphics.LEFT | Graphics.TOP);
			pos += ratio;
		}

		return dst;
	}


	
	public void showNotify(){
		try {
			if (showingSplash){
				// Timer.schedule throws IllegalStateException on a cancelled timer, and the splash
				// is then dismissed at once.
				timer.schedule(new MClosure(this), 1000L);		
			}
		} catch (IllegalStateException ise){
			dismiss();
		}
	}

	private void dismiss() {
		try {
			if (timer != null)
				timer.cancel();
		}catch (Exception e ){}
		if (cameraCanvas != null)
			cameraCanvas.startCapture();
		display.setCurrent(previous);
	}
	
	public static void close( SplashCanvas splash ) {
		splash.dismiss();
	}

}
