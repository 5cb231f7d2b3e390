/*
 * Splash canvas that paints a title bar with an icon and a title, then a centred message chosen by
 * state 0, 1, 2 or 4, while state 3 shows only the title bar. In state 2 it also draws one frame
 * of a horizontal progress-strip image. run, meant for its own thread, switches to state 2 and
 * every 200 ms moves to the next frame and repaints, until stop clears the volatile running flag.
 * The images are loaded in the constructor. If either load fails, the icon is not drawn, and the
 * bar is also skipped whenever the bar image did not load.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SplashCanvas2 extends Canvas implements Runnable {
    private int	state;
    private int	progressX;
    private volatile boolean	running;
    private String title= "";
    private Font        font;
    
    private int progressY;
    private int progressLeft;
    private int progressWidth, progressHeight;

    // Text painter for the splash screen messages.
    private TextPainter textPainter;
    public  int titleHeight;
    public int originX, originY, width, height;

    // width of one frame of the progress bar image
    private final int frameWidth = 144;
    private Image		icon;
    private Image      progressImage; 
    private boolean pngLoaded;


    /**
     * Constructor
     */
    public SplashCanvas2() {
	
	// Get the desired font for the splash screen.
	font = Ui.font;
	state = 0;
	running = false;
	textPainter =new TextPainter(font,getWidth()-1);
	    width = getWidth();
	    height = getHeight();	
	    titleHeight = Ui.font.getHeight()+5;
	title = Messages.getMessage("appTitlemovicode");
	loadImages();
    }
    /**
     * Load all images used on this screen
     */
    public void loadImages() {
    	try {
    		icon = Image.createImage("/icon.png");
    		progressImage = Image.createImage("/connectingbar.png");
    		pngLoaded = true;
		// Replaces the font-based title height (font height plus 5) with the icon height plus 3,
		// but only after both images have loaded.
		titleHeight = icon.getHeight()+3;
    		progressWidth = progressImage.getWidth();
    		progressHeight = progressImage.getHeight();
    	}
     	catch (IOException ioe) {
     		System.err.println("Unable to locate or read .png file"+ioe.getMessage());
     	}
    }
    
    
    public void setState(int newState) {
	state  = newState;
    }
    
    private void drawTitleBar(Graphics g) {
	    g.setColor(0xffffff);	    
	    g.fillRect(originX,originY,width,height);
	    g.setColor(0x0);
	    g.drawLine(originX,originY+titleHeight, width,originY+titleHeight);
            g.setColor(0xb0c4de);
	    g.fillRect(originX,originY,width,titleHeight);
       if(icon!=null && pngLoaded)
	    g.drawImage(icon,originX+3,originY+3,Graphics.TOP|Graphics.LEFT);
	    g.setColor(0x0);
	    g.setFont(Ui.font);
	    // The y value is (originY + titleHeight - fontHeight) / 2. For example, with originY 0,
	    // titleHeight 20 and font height 14, y is 3.
	    g.drawString(title, width >> 1, (originY + titleHeight - g.getFont().getHeight()) >> 1, Graphics.HCENTER|Graphics.TOP);
    }
    
    public void	paint ( Graphics	g ){	
	drawTitleBar(g);	
	g.setFont(font);
	if(state==0)
		drawText( g,Messages.getMessage("appinfo15"), width/2, (height/2), Graphics.BOTTOM |Graphics.HCENTER);
	if(state==1) 
		drawText( g,Messages.getMessage("appinfo16")+"\n"+Messages.getMessage("appinfo17"), width/2, (height/2), Graphics.BOTTOM |Graphics.HCENTER);    
	if(state==2) {
		drawText( g,Messages.getMessage("appinfo18"), width/2, (height/2), Graphics.BOTTOM |Graphics.HCENTER);
	      	if(progressImage!=null) {
	       // Copies the frameWidth-wide slice starting at progressX and places it below the
	       // centred message.
	       g.drawRegion(progressImage, progressX, 0, frameWidth, progressHeight, Sprite.TRANS_NONE, progressLeft, progressY+height/2, Graphics.TOP |Graphics.LEFT);
	      	}
	}
	if(state==3) {		
	}
	if(state==4) {
		drawText( g,Messages.getMessage("appinfo27"), width/2, (height/2), Graphics.BOTTOM |Graphics.HCENTER);                    
	}
    }
    private void drawText(Graphics g,String text,int x,int y,int anchor) {

	// Clear the TextPainter and give it the text for this screen.
	textPainter.reset();
	textPainter.setText(text);

	textPainter.draw(g, x, y, anchor);
    }
  
    /**
     * The loop stops only after its current 200 ms sleep ends.
     */
    public void stop() {
    	running = false;
    	progressX=0;
    	
    }
     
    public void run() {
    	running = true;
    	// Starts at -frameWidth so that the first step in the loop lands on frame 0.
    	progressX =-frameWidth;
    	// Shift binds looser than minus, so this is (width - 144) / 2, which centres the bar. For
    	// example, width 240 gives 48.
    	progressLeft = width-frameWidth>>1;
    	// Puts the bar 1.5 bar heights below the middle of the screen. For example, a bar height
    	// of 10 gives an offset of 15.
    	progressY = progressHeight+(progressHeight/2);
    	state = 2;
    	while (running) {
		progressX += frameWidth;
		// For example, a 432-pixel-wide image gives offsets 0, 144 and 288, then wraps back to 0.
		if( progressX >= progressWidth )
			progressX = 0;
		
		System.out.println("ProgressX "+progressX);
		repaint();
		try{
			Thread.sleep(200);
		}catch(Exception e){}
	}
    }
    
}
