import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    public
    static Graphics graphics;
    public
    static Display display;
    public
    static Image[] images;
    public
    static short[] frameFlags;

    public
    static GMIDlet instance;
    public
    static GameScreen gameScreen;

    public
    static boolean skipLoadedMask;

    public
    static int[] fontIndices;

    public GMIDlet() {
        instance = this;
    }

    public void startApp() {
        if( display == null ) {
            Form.detectPlatform();

            display = Display.getDisplay( this );
            ( gameScreen = new MainMenuScreen( this )).setFullScreenMode( true );
            // begin() makes the canvas current; a second setCurrent before the first has taken
            // effect makes MicroEmulator hide the canvas again, which stops the loop in
            // waitForResume.

            gameScreen.begin();
        }
    }

    public void pauseApp() {
        if ( gameScreen != null ){
            gameScreen.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        gameScreen.loopState = -1;
    }

    public static void requestExit() {
        gameScreen.loopState = -1;
    }

    /**
     * Allocates the image table and a parallel flag table of the same length, so every image index
     * also indexes frameFlags; any images loaded before this call are dropped.
     */
    public static void initImages( int total ) {
        images = new Image[ total ];
        frameFlags = new short[ images.length  ];
    }

    public static int getImageWidth( int index ) { return images[index].getWidth( ); }
    public static int getImageHeight( int index ) { return images[ index ].getHeight( ); }

    /**
     * Reads one image block: a flag byte, a short data length, the base frame bytes, then, if bit
     * 2 is set, a short frame count followed by one patch list per extra frame; a negative wantedFrame
     * loads every frame, otherwise only frame wantedFrame.
     */
    public static void loadFrames( DataInputStream dis, Image[] imgs, short[] flags, int firstSlot, int wantedFrame, boolean isFx ) {
	 try{	
        short loadedMask = 0;
        byte blockFlags = dis.readByte( );
        short dataLen = dis.readShort( );
        boolean single = false;

        // WITHOUT BIT 2 THERE IS ONLY ONE FRAME AND NO FRAME COUNT
        if( ( blockFlags & 2 ) == 0 ) {
            single = true;
            wantedFrame = 0;
        }
        // An empty block stops here, leaving flags untouched and the stream just after the length.
        if( dataLen == 0 ) return;

        byte[] frame = new byte[ dataLen ];
        dis.readFully( frame );

        short frameCount = 1;
        if( !single ) frameCount = dis.readShort( );

        if( wantedFrame < 0 ) {
            // LOAD ALL FRAMES, EACH ONE IS THE FIRST FRAME PATCHED WITH ITS OWN BYTES
            int imageSlot = firstSlot;
            byte[] work = new byte[ dataLen ];
            for( int j = 0; j < frameCount; j++ ) {
                // Bit j+8 marks frame j as loaded; with frameCount above 8 the shift goes past bit
                // 15 and is lost in the short cast below.
                loadedMask |= ( 1 << j + 8 );
                // Every frame starts again from the unpatched base frame, so patches never stack
                // from one frame to the next.
                System.arraycopy( frame, 0, work, 0, frame.length );
                if( j > 0 ) {
                    // THE NUMBER OF PATCHED BYTES IS READ AS ONE BYTE, IF THIS IS ZERO, THEN A SHORT IS READ
                    int patchCount;
                    if( ( patchCount = dis.readByte( ) & 0xFF ) == 0 ) {
                        patchCount = dis.readShort( );
                    }
                    for( int j1 = 0; j1 < patchCount; j1++ ) {
                        // Each patch entry is three bytes: a short position in the frame, then the
                        // new byte value.
                        work[ dis.readShort( ) ] = dis.readByte( );
                    }
                }
                if(imgs[ imageSlot ] == null) {
                    imgs[ imageSlot ] = Image.createImage( work, 0, work.length );
                	// Pauses after each image is built; every image creation in this file is
                	// followed by the same pause.
                	try { Thread.sleep(50L); }
                	catch(java.lang.InterruptedException e) {}
                }
                imageSlot++;
                // Effect images, with bit 4 set or an already marked flag, take two slots per
                // frame, so the index steps one further.
                if(((blockFlags & 4) != 0 || flags[firstSlot] == -1) && isFx) imageSlot++;
            }
        } else {
            // LOAD ONLY THE FRAME wantedFrame, SKIPPING THE PATCHES OF ALL THE OTHERS
            int j = 0;
            if( wantedFrame > 0 ) {
                // Starts from the pre-increment, so only the patch lists of frames 1 to wantedFrame-1 are
                // skipped; frame wantedFrame's own list is applied next.
                while( ++j < wantedFrame ) {
                    int patchCount;
                    if( ( patchCount = dis.readByte() & 0xFF ) == 0 ) patchCount = dis.readShort();
                    // Three bytes per patch entry, matching the short position plus byte value
                    // read when loading.
                    dis.skipBytes(patchCount * 3);
                }
                int patchCount;
                if( ( patchCount = dis.readByte( ) & 0xFF ) == 0 ) patchCount = dis.readShort( );
                for( int j1 = 0; j1 < patchCount; j1++ ) {
                    frame[ dis.readShort( ) ] = dis.readByte( );
                }
            }
            loadedMask = ( short )( 1 << wantedFrame + 8 );
            // Effect frames sit at every second slot, so frame 2 lands in slot firstSlot+4; plain
            // images only use slot firstSlot.
            if( isFx && imgs[ firstSlot + ( wantedFrame << 1 ) ] == null || !isFx && imgs[ firstSlot ] == null ) {
                Image img = Image.createImage( frame, 0, frame.length );
                try { Thread.sleep(50L); }
                catch(java.lang.InterruptedException e) {}
                if( isFx ) imgs[ firstSlot + ( wantedFrame << 1 ) ] = img;
                else imgs[ firstSlot ] = img;
            }
            // Skips the rest of the patch lists, so the stream always ends just after this block
            // whatever frame was picked.
            while( ++j < frameCount ) {
                int patchCount;
                if( ( patchCount = dis.readByte() & 0xFF ) == 0 ) patchCount = dis.readShort();
                dis.skipBytes(patchCount * 3);
            }
        }
	    // The low byte holds the frame count, bits 8 and up the loaded-frame mask, and 0x80 the
	    // bit-4 marker.
	    flags[ firstSlot ] = ( byte )frameCount;
        if(!skipLoadedMask) flags[ firstSlot ] |= loadedMask;
        if( ( blockFlags & 4 ) != 0 ) flags[ firstSlot ] |= 0x80;

        // Marks the following slot as -1, which the all-frames loop above reads as the
        // two-slots-per-frame signal.
        if( ( blockFlags & 4 ) != 0 ) flags[ firstSlot+1 ] = -1;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
    }

		@SuppressWarnings("unchecked") 
		private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
			throw (T) t;
    	}

    public static Image loadImage( DataInputStream dataStream ) {
        try {
			byte[] frame = new byte[ dataStream.readShort( ) ];
			dataStream.readFully( frame );
			return Image.createImage( frame, 0, frame.length );
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
    }

    public static Image loadImageAt( DataInputStream dataStream, int slot ) {
		try {
			Image img = null;
			// Clears the slot first, so an empty block leaves it null rather than holding the
			// earlier image.
			if( slot >= 0 ) images[ slot ] = null;
			// Skips the flag byte that loadFrames would read.
			dataStream.readByte( );
			short len;
			if( ( len = dataStream.readShort( ) ) > 0 ) {
				byte[] frame = new byte[ len ];
				dataStream.readFully( frame, 0, len );
				img = Image.createImage( frame, 0, frame.length );
				try {Thread.sleep(50);} catch(java.lang.InterruptedException e) {}
				if( slot >= 0 ) images[ slot ] = img;
			}
			return img;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
        
    }

    // IMAGE DRAWING
    public static void drawImage( Image image, int offX, int offY, int anchor ) { graphics.drawImage( image, offX, offY, anchor ); }
    public static void drawImageAt( int index, int offX, int offY, int anchor ) { graphics.drawImage( images[ index ], offX, offY, anchor ); }

    /**
     * Cuts the image into a grid of columnCount columns by rowCount rows and draws the cell at (column,
     * row), top-left anchored.
     */
    public static void drawImageRegion( int index, int offX, int offY, int columnCount, int rowCount, int column, int row ) {
        int cellWidth, cellHeight;
        Image img = images[ index ];
        cellWidth = img.getWidth( ) / columnCount;
        cellHeight = img.getHeight( ) / rowCount;
        graphics.drawRegion( img, cellWidth * column, cellHeight * row, cellWidth, cellHeight, 0, offX, offY, Graphics.TOP | Graphics.LEFT );
    }

    public static String[] readStringArray( DataInputStream dataStream ) {
    	try {
		String[] strArr = new String[ dataStream.readShort( ) ];
        for( int i = 0; i < strArr.length; i++ ) strArr[ i ] = dataStream.readUTF( );
        return strArr;
	} catch (Throwable t) {
		throw rethrowUnchecked(t);
	}}
    public static void skipFrames( DataInputStream dis, int framesToSkip ) {
    	try {
		// For example a count of 3 gives 2 + 12 = 14 bytes of header.
		int dataLen = 2 + ( dis.readShort( )<<2 );	// 2 IS THE AMOUNT OF BYTES USED TO STORE THE TOTAL NUMBER OF FRAMES
        // <<2 MEANS multiply by 4, WHICH IS THE AMOUNT OF BYTES FOR THE OFFSET FRAMES, AND SUM ALL THAT
        int headerRead = 2;
        for( int i = 0; i < framesToSkip; i++ ) {
            headerRead += 4;
            dataLen += dis.readInt( );  // ADD THE LENGTHS OF ALL THE FRAMES
        }
        // Removes the header bytes already read by the loop, leaving the remaining header plus the
        // data to skip.
        dataLen -= headerRead;    // GET THE REAL NUMBER (WITHOUT THE FIRST FRAMES OFFSETS) OF THE DATA SIZE OF THE FRAMES TO SKIP
        // AND FINALLY SKIP ALL THOSE BYTES
        while( dataLen > 0 ) dataLen -= dis.skipBytes( dataLen );
    } catch (Throwable t) {
		throw rethrowUnchecked(t);
	}}
}
