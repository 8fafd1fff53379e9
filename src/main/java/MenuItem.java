/*
 * Draws one menu row at its offsetY below the current graphics origin, then moves the origin down
 * by getHeight, so a caller can paint rows one after another without tracking positions. The
 * content comes from value (a string, string array, nested item or items, image, byte descriptor
 * or Form) or from text ids looked up in GameScreen.strings. getWidth measures the same content.
 * For array values and id lists, setIndex picks the entry that is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a menu: kind chooses how value or the text ids in ids are drawn and measured; paint
 * and getHeight have to agree on every kind.
 */
public class MenuItem {

    /**
     * kind picks the branch in paint, getHeight and getWidth; offsetY is added to every y drawn;
     * index picks an entry of an array value or of ids, and is an x position for kind 9; font is
     * passed to every Form text call; a titleId of -1 means no title line.
     */
    public int kind, titleId, offsetY, font, index, iconIndex;
    /**
     * Indexes into GameScreen.strings; stays null when a constructor gets a negative text id, and
     * then only value is drawn.
     */
    public int[] ids;
    public Object value;

    public Form ownerForm;
    
    public int actionCode;

    /**
     * A negative textId leaves ids null.
     */
    public MenuItem( int type, int textId, Object content ) {
        iconIndex = -1;
        kind = type;

        if( textId >= 0 ) {
            ids = new int[1];
            ids[0] = textId;
        }

        value = content;
        titleId = -1;
        // Kind 6 needs value to be a Form; the constructor without value leaves it null, so it
        // must not be used with kind 6.
        init( kind );
    }

    /**
     * The caller's array is stored as it is, not copied.
     */
    public MenuItem( int type, int[] textIds, Object content ) {
        iconIndex = -1;
        kind = type;
        ids = textIds;
        value = content;
        titleId = -1;
        init( kind );
    }

    /**
     * value stays null, so only ids and the title can be drawn.
     */
    public MenuItem( int type, int textId ) {
        iconIndex = -1;
        kind = type;

        if( textId >= 0 ) {
            ids = new int[1];
            ids[0] = textId;
        }

        titleId = -1;
        init( kind );
    }

    /**
     * For kind 6 a value that is not a Form throws ClassCastException, and a null value throws
     * NullPointerException; font is reset to 0 for every kind.
     */
    private void init( int type ) {
        switch( type ) {
	        case 0:
	        break;
	        
            case 6:
                (( Form )value ).resetSelection();
                (( Form )value ).alive = true;
                break;
            default: break;
        }
        font = 0;
    }

    public void paint( Graphics g, int anchor  ) {
        int titleHeight = 0;
        // A title line from GameScreen.strings is drawn above the content, and the graphics origin
        // moves down by its height.
        if( titleId != -1 ) {
            // The title line takes the spacing of font 0 less one pixel.
            titleHeight = Form.getSpacing(0)-1;
            if(GameScreen.strings != null && GameScreen.strings[ titleId ] != null) Form.drawText(0, GameScreen.strings[ titleId ], 0, offsetY, anchor);
            // Shifts the origin so the content is drawn under the title.
            g.translate( 0, titleHeight );
        }
        if( value != null ) {
            switch( kind ) {
                case 0:  // SHOW NORMAL TEXT
                    if( value instanceof String ) {
                        Form.drawText(font, ( String )value, 0, offsetY, anchor);
                    } else if( value instanceof String[] ) {
                        Form.drawText(font, (( String[] )value )[index], 0, offsetY, anchor);
                    } else if( value instanceof MenuItem ) { // ANOTHER CONTENT
                        (( MenuItem )value )  .paint( g, anchor);
                    } else if( value instanceof Image ) {
                        // The anchor argument is also used for the image.
                        GMIDlet.drawImage( (Image) value, 0, offsetY, anchor);
                    } else if( value instanceof MenuItem[] ) {
                        (( MenuItem[] )value )[index]  .paint( g,anchor );
                    }
                    break;
                case 1:
                    Form.drawText(font, ( String )value, 0, offsetY, anchor);
                    break;
                case 4: // VALUE SHOULD BE BYTE ARRAY
                    if( value instanceof byte[] ) {
                        // A two-byte descriptor is {image index, anchor}; a longer one is {image
                        // index, columns, rows, column, row}, and ids[0] is used as a leftward
                        // shift. For example, {3,4,2,1,0} cuts image 3 into 4 by 2 cells and draws
                        // column 1, row 0.
                        if((( byte[] )value ).length == 2) // JUST SHOW NORMAL IMAGE
                         GMIDlet.drawImageAt(( int )(( byte[] )value ) [ 0 ], 0, offsetY, (( byte[] )value ) [ 1 ]);
                        else {
                        int shiftX = 0;
                        if(ids != null) shiftX = ids[0];
                         GMIDlet.drawImageRegion(( int )(( byte[] )value ) [ 0 ], -shiftX, offsetY, (( byte[] )value ) [ 1 ], (( byte[] )value ) [ 2 ], (( byte[] )value ) [ 3 ], (( byte[] )value ) [ 4 ]);
                        }
                    } else if( value instanceof Image ) GMIDlet.drawImage( (Image) value, 0, offsetY, anchor);
                    break;
                // The bytes are {percent, width, height} plus an optional step. Signed bytes limit
                // the width and height to 127.
                case 5: // PROGRESS BAR
                    g.setColor( 0xe0e0e0 );
                    byte percent = (( byte[] )value ) [ 0 ];
                    // (w<<1)>>2 is w/2, so the bar is centred on x 0. For width 80 and percent 50
                    // the bar starts at -40 and is filled 40 wide; percent is clamped at 100.
                    if((( byte[] )value ).length == 3)
                    g.fillRect( -(( (( byte[] )value ) [ 1 ] <<1 ) >> 2 ), offsetY, (( byte[] )value ) [ 1 ] * Math.min( percent, 100 ) / 100, (( byte[] )value ) [ 2 ] );
                    else {
                    // A MOVING MARKER, ADVANCED BY value[3] ON EVERY PAINT
                    int markerWidth = (( byte[] )value ) [ 1 ] >> 2;
                    // The marker is a quarter of the width. For width 80 and percent 50 it is 20
                    // wide at x = 60*50/100-40 = -10. The modulo by 101 wraps the percent, so 98
                    // with a step of 5 becomes 2.
                    g.fillRect( ((( byte[] )value ) [ 1 ] - markerWidth ) * percent / 100 - ( ( (( byte[] )value ) [ 1 ]<<1 ) >> 2 ), offsetY, markerWidth, (( byte[] )value ) [ 2 ] );
                    int nextPercent = percent + ((( byte[] )value ) [ 3 ] );
                    (( byte[] )value ) [ 0 ] = ( byte )( nextPercent % 101 );
                    }
                    // The outline is drawn in both bar modes with the same centred x.
                    g.setColor( 0xffe700 );
                    g.drawRect( -(( (( byte[] )value ) [ 1 ] <<1 ) >> 2 ), offsetY, (( byte[] )value ) [ 1 ], (( byte[] )value ) [ 2 ] );
                    break;
                case 6: // FOR A MENU
                    ( ( Form ) value ).paint(0, offsetY );
                    break;
                case 8: // MULTI TEXT CONTENT
                    // Each line is one pixel closer than the font spacing, matching getHeight.
                    int yOffs = offsetY;
                    int lineHeight = Form.getSpacing(font )-1;
                    for( int i = 0; i < (( String[] )value ) .length; i++ ) {
                        Form.drawText( font,
                                (( String[] )value ) [ i ], 0, yOffs, anchor);
                        yOffs += lineHeight;
                    }
                    break;
                case 9: // PAIR OF STRINGS, LEFT AND RIGHT ALIGNED
                    String[] pair = (( String[] )value );

                    // pair[1] is right-anchored at x = index, so index holds a width here, not a
                    // selection.
                    Form.drawText(font, pair[0], 0, offsetY, Graphics.TOP | Graphics.LEFT);
                    Form.drawText(font, pair[1], index, offsetY, Graphics.TOP | Graphics.RIGHT);
                    break;
                default: break;
            }

            // A nested item has already moved the origin past itself in its own paint, so a second
            // translate would double the step.
            if( kind == 0 && ( value instanceof MenuItem || value instanceof MenuItem[] ) )
                return;
        }

        // This runs even when value was drawn, so a row with both draws the id text over it.
        if( ids != null ) {
            int yOffs;
            switch( kind ) {
                case 0: // NORMAL TEXT WITH TEXTS LOADED
                    // With several ids, index picks one and falls back to ids[0] when out of
                    // range. Only this branch checks GameScreen.strings for null.
                    if( ids.length > 1 && index < ids.length) {
                        if(GameScreen.strings != null) Form.drawText(font, GameScreen.strings[ ids[ index ] ], 0, offsetY, anchor);
                    }
                    else {
                        Form.drawText(font, GameScreen.strings[ ids[ 0 ] ], 0, offsetY, anchor);
                    }
                    break;
                case 1: // NORMAL OPTION
                    Form.drawText(font, GameScreen.strings[ ids[ 0 ] ], 0, offsetY, anchor);
                    break;
                case 8:
                    // MULTI TEXT CONTENT
                    yOffs = 0;
                    int  lineHeight = Form.getSpacing(font) - 1;
                    for( int i = 0; i < ids.length; i++ ) {
                        Form.drawText(font,
                        GameScreen.strings[ ids[ i ] ], 0, offsetY + yOffs, anchor);
                        yOffs += lineHeight;
                    }
                    break;
                default:
                    break;
            }
		}
        // Moves the origin to the next row; the title height is taken away again because
        // getHeight already counts it.
        g.translate( 0, offsetY + getHeight() - titleHeight );
    }

    /**
     * Only kinds 0, 3 and 8 report as selectable.
     */
    public boolean isSelectable() {
        if( kind == 3 || kind == 0 || kind == 8 ) return true;
        return false;
    }

    /**
     * Returns the same heights paint steps by, counting the title line when titleId is set.
     */
    public int getHeight() { // THIS METHOD GOES IN PAIR WITH PAINT()
        // The title height is counted first; every return below adds to it.
        int height = 0;

        if( titleId != -1 )
            height = Form.getSpacing(0) - 1;
        if( value != null ) {
            switch( kind ) {
                // String and String[] values take a full font spacing, not spacing less one.
                case 0: // SHOW NORMAL TEXT
                    if( value instanceof MenuItem )
                        return height + (( MenuItem )value ).getHeight();
                    else if( value instanceof MenuItem[] )
                        return height + (( MenuItem[] )value ) [ index ].getHeight();
                    else if( value instanceof Image )
                        return height + (( Image )value ) .getHeight();
                    else
                        return height + Form.getSpacing(font);
                // Kind 9 draws both strings on one line, so it has one line's height.
                case 1: // TEXT OPTION
                case 9: // PAIR OF STRINGS
                    if( value instanceof MenuItem )
                        return height + (( MenuItem )value ).getHeight();
                    else if( value instanceof MenuItem[] )
                        return height + (( MenuItem[] )value ) [ index ].getHeight();
                    else
                        return height + Form.getSpacing(font);
                // A grid image is as tall as one cell: a 48-pixel image with 2 rows gives 24.
                case 4: // VALUE SHOULD BE BYTE ARRAY
                    if( value instanceof byte[] ) {
                        if((( byte[] )value ).length == 2) // JUST SHOW NORMAL IMAGE
                            return height + GMIDlet.getImageHeight(( int )(( byte[] )value ) [ 0 ]);
                        else return height + GMIDlet.getImageHeight(( int )(( byte[] )value ) [ 0 ]) / (( byte[] )value ) [ 2 ];
                    } else if( value instanceof Image )
                        return height + ((Image)value).getHeight();
                    else { // A LABEL AND FRAME PAIR, AS getWidth TAKES IT
                        // Index 1 of the Object[] holds the frame descriptor; index 0 is the
                        // label.
                        byte[] frame = ( byte[] )(( Object[] )value ) [ 1 ];
                        return height + GMIDlet.getImageHeight(( int )frame[ 0 ]) / ( frame.length == 2 ? 1 : frame[ 2 ] );
                    }
                case 5: // PROGRESS BAR
                    // Byte 2 is the bar height, as drawn in paint.
                    return height + (( byte[] )value ) [ 2 ];
                case 6: // A MENU
                    // The Form's content plus its margins.
                    return height + ((Form )value ).getContentHeight() + ((Form ) value).getMarginHeight();
                case 8: // MULTI TEXT CONTENT
                    return  height + (( String[] )value ) .length * ( Form.getSpacing(font) - 1 );
            }
        }
        // Only reached when value is null or its kind has no case above.
        if( ids != null ) {
            switch( kind ) {
                case 0: // SHOW NORMAL TEXT
                    return  height + Form.getSpacing(font);
                case 1: // NORMAL OPTION
                    return  height + Form.getSpacing(font);
                case 8: // MULTI TEXT CONTENT
                    // One line for each id, as paint draws them.
                    return  height + ids.length * (Form.getSpacing(font) - 1);
            }
        }
        // Kinds with no case add nothing beyond the title line.
        return height;
    }

    public int getWidth() {
        int width = 0;
        switch( kind ) {
            case 0:
            // Measures the same string that paint draws, with the same index fallback for ids.
            case 1:
                if( value != null ) {
                    if( value instanceof String )
                        width = Form.stringWidth(font, ( String )value);
                    else
                        if( value instanceof String[] )
                            width = Form.stringWidth(font, (( String[] )value ) [ index ]);
                        else
                            if( value instanceof MenuItem )
                                width = (( MenuItem )value ).getWidth();
                            else
                                if( value instanceof MenuItem[] )
                                    width = (( MenuItem[] )value ) [ index ].getWidth();
                } else if( ids != null ) {
                    if(ids.length > 1 && index < ids.length) width = Form.stringWidth(font, GameScreen.strings[ ids[ index ] ]);
                    else width = Form.stringWidth(font, GameScreen.strings[ ids[ 0 ] ]);
                }
                break;
            // A label with a frame adds the label width. A grid cell's width divides by byte 1,
            // the column count, so a 64-pixel image with 4 columns gives 16.
            case 4: // VALUE SHOULD BE BYTE ARRAY
                if( value != null ) {
                    byte[] frame;
                    int labelWidth = 0;
                    if( value instanceof byte[] )
                        frame = (byte[])value;
                    else {
                        labelWidth = Form.stringWidth(font,
                        ( String )((Object[])value)[0] );
                        frame = ((byte[])((Object[])value)[1]);
                    }
                    if( frame.length == 2 ) // JUST SHOW NORMAL IMAGE
                        width = labelWidth + GMIDlet.getImageWidth((int)frame[0]);
                    else width = labelWidth + GMIDlet.getImageWidth(( int )frame[0]) / frame[ 1 ];
                }
                break;
            case 5: // PROGRESS BAR
            // Byte 1 is the bar width, as drawn in paint.
            width = (( byte[] )value ) [ 1 ];
            break;
            case 8: // MULTI TEXT CONTENT
                if( value != null ) {
                    // The widest line sets the width.
                    String[] lines = (String[])value;
                    for( int i = 0; i < lines .length; i++ ) {
                        width = Math.max( width, Form.stringWidth(font, lines[ i ]) );
                    }
                }
                break;
        }
        if(titleId != -1)
            width = Math.max(width, Form.stringWidth(0, GameScreen.strings[titleId])); // A TITLE LINE GIVES A MINIMUM WIDTH
        return width;
    }

    /**
     * The new index must stay within the array that paint and getWidth index with it.
     */
    public void setIndex( int newIndex ) {
        index = newIndex;
    }
}
