package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PagedText{
	
	public String[] lines;
	private String[] runTexts;
	private short[] runXs;
	private short[] runYs;
	private int[] runColors;
	
	private boolean hasIcons = false;
	private Vector iconXs;
	private Vector iconLines;
	private Vector icons;
	public String[] originalLines;
	private int currentPage;
	private short[] lineOffsets;
	private short[] lineLengths;
	private int[] segmentColors;
	private String[] segmentTexts;
	private int[] segmentStarts;
	private int linesPerPage;
	private int firstPageLines;
	private int pageCount;
	
	private int width;
	private int height;

	
	private int maxWidth;
	private int highlightColor;
	
	public PagedText(){
		
	}
	
	public static boolean isValidMarkup(String s)
	{
		PagedText pagedtext = new PagedText();
		try
		{
			pagedtext.parse(s);
		}
		catch (Exception exception)
		{
			pagedtext = null;
			return false;
		}
		pagedtext = null;
		return true;
	}
	
	//params width,height and markup string
	//width: width of text, used for wrapping
	//height: the maximum height of drawable text in pixels
	//markup: String with markup in the format <cFF0000></c> where between
	//the opening and closing tags is the colored string. #34* is an icon,
	//specified by its number.
	public PagedText(String s, int i, int j){
		width = i;
		height = j;
		initMetrics();
		try{
			parse(s);
		}catch(Exception e){
			//fallback
			parse("<cff0000>格式错误！</c>");
		}
	}
	
	private void parse(String markup){
		//strip markup and icon codes
		String strippedText = stripMarkup( markup, true );
		
		//collect the color segments from the markup with icon codes padded
		stripColorTags( stripIconCodes( markup ) );
		
		//Wrap text
		lines = AppState.wrapText( strippedText, width, AppState.font );
		
		//Get parameters for text; page count and line count etc.
		if ( height == -1 )
		{
			linesPerPage = lines.length;
			height = linesPerPage * AppState.lineSpacing + 5;
		}
		else
		{
			linesPerPage = height / AppState.lineSpacing;
		}
		
		if ( linesPerPage <= 0 )
		{
			linesPerPage = 1;
		}
		
		firstPageLines = linesPerPage;
		
		pageCount = lines.length / linesPerPage;
		
		if ( lines.length % linesPerPage != 0 )
		{
			pageCount++;
		}
		
		currentPage = 0;
		
		//Store line offsets and lengths
		short offset = 0;
		maxWidth = 0;
		lineOffsets = new short[ lines.length ];
		lineLengths = new short[ lines.length ];
		
		for ( int i = 0; i < lines.length; i++ )
		{
			lineOffsets[ i ] = offset;
			lineLengths[ i ] = ( short ) lines[ i ].length();
			
			int w = AppState.font.stringWidth( lines[ i ] );
			if(w > maxWidth){
				maxWidth = w;
			}
			
			offset += lineLengths[ i ];
		}
		
		//Store lines on array for later usage
		originalLines = new String[ lines.length ];
		System.arraycopy( lines, 0, originalLines, 0, originalLines.length );
		
		//Swap the separator and spacer text in each line
		for ( int i = 0; i < lines.length; i++ )
		{
			lines[ i ] = AppState.replaceAll( separator, spacer, lines[ i ] );
		}
		
		//Rebreak the lines
		hasIcons = false;
		icons = null;
		iconXs = null;
		iconLines = null;
		if(markup.indexOf("#") >= 0){
			//Strip color tags but keep icon codes, so the icons can be located per line
			String[] iconText = AppState.wrapText( stripMarkup( markup, false ), width, AppState.font );
			
			//Find and get the Sprite instances
			for ( int i = 0; i < iconText.length; i++ )
			{
				if ( iconText[ i ].indexOf( "#" ) != -1 )
				{
					if ( icons == null )
					{
						icons = new Vector();
					}
		
					if ( iconXs == null )
					{
						iconXs = new Vector();
					}
		
					if ( iconLines == null )
					{
						iconLines = new Vector();
					}
		
					int start = 0;
					for ( int c = 0; c < iconText[ i ].length(); c++ )
					{
						try
						{
							if ( iconText[ i ].charAt( c ) == '#' )
							{
								int end = iconText[ i ].indexOf( "*", c + 1 );
								int id = Integer.parseInt( iconText[ i ].substring( c + 1, end ).trim() );
		
								Sprite s = new Sprite();
								s = Sprite.create( UiHelper.emoteFaceAct, 0, 0, 0, true );
								
								s.setAnimation(id);
		
								StringBuffer sb = new StringBuffer();
								sb.append( iconText[ i ].substring( 0, c ) );
								sb.append( paddingText );
								sb.append( iconText[ i ].substring( end + 1 ) );
								iconText[ i ] = sb.toString();
		
								icons.addElement( s );
								iconXs.addElement( new Integer( AppState.font.stringWidth( iconText[ i ].substring( 0, c ) ) ) );
								iconLines.addElement( new Integer( i ) );
		
								hasIcons = true;
		
								//scanning resumes right after the inserted padding
								c = c + paddingText.length() - 1;
							}
						}
						catch ( Exception icone )
						{
						}
					}
				}
			}
			iconText = null;
		}
		
		
		
		
	}
	
	public static void initMetrics()
	{
		if ( !initialized )
		{
			int spaceWidth = AppState.font.stringWidth( " " );
			int autoPadding = 15 / spaceWidth;
			if ( spaceWidth < 15 )
			{
				StringBuffer sb = new StringBuffer();
				for ( int i = 0; i <= autoPadding; i++ )
				{
					sb.append( " " );
				}
				paddingText = sb.toString();
			}
	
			int spacerWidth = AppState.font.stringWidth( spacer );
			int cw = AppState.font.stringWidth( "\u5b57" );
			int autoSpacer = cw / spacerWidth;
			if ( spacerWidth < cw )
			{
				StringBuffer sb = new StringBuffer();
				for ( int i = 0; i < autoSpacer; i++ )
				{
					sb.append( " " );
				}
				spacer = sb.toString();
			}
	
			initialized = true;
		}
	}

	
	public void setText( String text )
	{
		clearRuns();
		try
		{
			parse( text );
		}
		catch ( Exception e )
		{
			parse( "<cff0000>格式错误！</c>" );
		}
	}
	
	public boolean hasNextPage(){
		if ( currentPage < pageCount - 1 )
			return true;
		else
			return false;
	}
	
	public boolean hasPreviousPage(){
		if ( currentPage > 0 )
			return true;
		else
			return false;
	}
	
	//Clears the cached runs used when drawing colored segments
	public void clearRuns(){
			runXs = null;
			runYs = null;
			runColors = null;
			runTexts = null;
	}
	
	//Returns how many lines drawn on current page
	public int getPageLineCount(){
			int lineStart, lineEnd;
			if ( currentPage == 0 )
			{
				lineStart = 0;
			}
			else
			{
				lineStart = firstPageLines + ( currentPage - 1 ) * linesPerPage;
			}
	
			lineEnd = lineStart + ( currentPage == 0 ? firstPageLines : linesPerPage );
			if ( lineEnd > lines.length )
			{
				lineEnd = lines.length;
			}
	
			return lineEnd - lineStart;
	}
	
	//Draws text to given offsets, with given color as text color
	public void draw( Graphics g, int x, int y, int color ){
		drawLines( g, x, y, color, 0, false, false, false );
	}
	
	//Internally used, tries to reduce code duplication, draws all shadowed, or plain or outlined text
	//used by both draw forms and drawWithShadow
	private void drawLines( Graphics g, int x, int y, int color, int shadowColor, boolean shadow, boolean isShadow, boolean outlined ){
		if ( lines.length == 0 )
			return;
	
		int startLine, endLine;
		if ( currentPage == 0 )
		{
			startLine = 0;
			endLine = startLine + firstPageLines;
		}
		else
		{
			startLine = firstPageLines + linesPerPage * ( currentPage - 1 );
			endLine = startLine + linesPerPage;
		}
	
		int lineOffsetStart = lineOffsets[ startLine ];
		int lineOffsetEnd = lineOffsetStart;	// initial value of the max offset is the first line offset
	
		int tempY = y;	// copy of initial y offset
	
		highlightColor = shadowColor;
	
		// draws all lines inside current page
		for ( int i = startLine; i < endLine; i++ )
		{
			if ( i >= lines.length )
				break;
	
			if ( hasIcons )
			{
				Sprite s = null;
				for ( int z = icons.size() - 1; z >= 0; z-- )
				{
					s = ( Sprite ) icons.elementAt( z );
	
					int ix = x + ( ( ( Integer ) ( iconXs.elementAt( z ) ) ).intValue() );
					if ( ( ( Integer ) iconLines.elementAt( z ) ).intValue() == i  )
					{
						s.drawAt( g, ix, tempY + 15 + 1);
						s.update();
					}
				}
					
				s = null;
			}
	
			if ( shadow )
				UiHelper.drawShadowString( g, lines[ i ], x, tempY, color, shadowColor );
			else
			{
				g.setColor( color );
				g.drawString( lines[ i ], x, tempY, Graphics.LEFT | Graphics.TOP );
			}
	
			tempY += AppState.lineSpacing;
	
			lineOffsetEnd += lineLengths[ i ];
		}
	
		if ( isShadow && outlined )
			return;
	
		//Draw anything from array to avoid double calculations
		if ( runXs != null && runYs != null )
		{
			for ( int i = 0; i < runColors.length; i++ )
			{
				if ( outlined )
				{
					int f = UiHelper.defaultFontSize;
					if ( f == 2 )
						f = 1;
					UiHelper.drawOutlinedString( g, runTexts[ i ], runXs[ i ] + x, runYs[ i ] + y, runColors[ i ], shadowColor, Graphics.LEFT | Graphics.TOP, f );
				}
				else if ( shadow )
					UiHelper.drawShadowString( g, runTexts[ i ], runXs[ i ] + x, runYs[ i ] + y, runColors[ i ], shadowColor );
				else
				{
					if ( isShadow )
						g.setColor( highlightColor );
					else
						g.setColor( runColors[ i ] );
	
					g.drawString( runTexts[ i ], runXs[ i ] + x, runYs[ i ] + y, Graphics.LEFT | Graphics.TOP );
				}
			}
		}
		else	//No array is present, then populate arrays with necessary data
		{
			Vector vRunXs = new Vector();
			Vector vRunYs = new Vector();
			Vector vRunTexts = new Vector();
			Vector vRunColors = new Vector();
	
			if ( segmentColors == null )
				return;
	
			//Draw the lines
			for ( int l = 0; l < segmentColors.length; l++ )
			{
				int segStart = segmentStarts[ l ];
				int segLength = segmentTexts[ l ].length();
				int segEnd = segStart + segLength;
	
				//Skip segment if out of bounds
				if ( segStart + segLength <= lineOffsetStart )
					continue;
	
				if ( segStart >= lineOffsetEnd )
					continue;
	
				int endcolorchars = 0;
	
				String drawThis = segmentTexts[ l ];
				
				if ( segStart < lineOffsetStart )
				{
					drawThis = drawThis.substring( lineOffsetStart - segStart );
					segStart = lineOffsetStart;
				}
	
				if ( isShadow )
					g.setColor( shadowColor );
				else
					g.setColor( segmentColors[ l ] );
	
				//Split the drawn segment to more than one line if necessary
				do
				{
					int line = lineAt( segStart );
	
					if ( line < 0 || line >= lines.length || line >= endLine )
						break;
	
					int lineOffset = ( line - startLine ) * AppState.lineSpacing;
	
					//End position for current line
					short endLineOffset = lineOffsets[ line ];
					int curLineLength = lineLengths[ line ];
					int lineEnd = endLineOffset + curLineLength;
	
					//Find which part of the segment is on current line
					String endcolortext;
					if ( segStart + drawThis.length() - endcolorchars > lineEnd )
						endcolortext = drawThis.substring( endcolorchars, endcolorchars + lineEnd - segStart );
					else
						endcolortext = drawThis.substring( endcolorchars );
	
					if ( line - startLine >= 0 )
					{
						int width = 0;
						String textBefore = originalLines[ line ];
						textBefore = textBefore.substring( 0, segStart - endLineOffset );
						if ( textBefore.length() != 0 )
						{
							width = AppState.font.stringWidth( textBefore );
						}
	
						if ( outlined )
						{
	
							int f = UiHelper.defaultFontSize;
							if ( f == 2 )
								f = 1;
	
							vRunXs.addElement( new Short( ( short ) width ) );
							vRunYs.addElement( new Short( ( short ) lineOffset ) );
							vRunTexts.addElement( endcolortext );
							vRunColors.addElement( new Integer( segmentColors[ l ] ) );
	
							UiHelper.drawOutlinedString( g, endcolortext, width + x, lineOffset + y, segmentColors[ l ], shadowColor, Graphics.LEFT | Graphics.TOP, f );
						}
						else if ( shadow ) 
						{
							vRunXs.addElement( new Short( ( short ) width ) );
							vRunYs.addElement( new Short( ( short ) lineOffset ) );
							vRunTexts.addElement( endcolortext );
							vRunColors.addElement( new Integer( segmentColors[ l ] ) );
	
							UiHelper.drawShadowString( g, endcolortext, width + x, lineOffset + y, segmentColors[ l ], shadowColor );
						} 
						else
						{
							vRunXs.addElement( new Short( ( short ) width ) );
							vRunYs.addElement( new Short( ( short ) lineOffset ) );
							vRunTexts.addElement( endcolortext );
							vRunColors.addElement( new Integer( segmentColors[ l ] ) );
	
							g.drawString( endcolortext, width + x, lineOffset + y, Graphics.LEFT | Graphics.TOP );
	
						}
					}
	
					int lastendcolorchars = endcolorchars;
					endcolorchars += lineEnd - segStart;
					segStart += endcolorchars - lastendcolorchars;
				}
				while ( segStart < segEnd );
			}
	
			runXs = new short[ vRunXs.size() ];
			for ( int i = 0; i < vRunXs.size(); i++ )
			{
				runXs[ i ] = ( ( Short ) vRunXs.elementAt( i ) ).shortValue();
			}
	
			runYs = new short[ vRunYs.size() ];
			for ( int i = 0; i < vRunYs.size(); i++ )
			{
				runYs[ i ] = ( ( Short ) vRunYs.elementAt( i ) ).shortValue();
			}
	
			runTexts = new String[ vRunTexts.size() ];
			for ( int i = 0; i < vRunTexts.size(); i++ )
			{
				runTexts[ i ] = ( ( String ) vRunTexts.elementAt( i ) );
			}
	
			runColors = new int[ vRunColors.size() ];
			for ( int i = 0; i < vRunColors.size(); i++ )
			{
				runColors[ i ] = ( ( Integer ) vRunColors.elementAt( i ) ).intValue();
			}
	
			vRunXs = null;
			vRunYs = null;
			vRunTexts = null;
			vRunColors = null;
		}
	}
	
	//Draws text with each string shadowed in the given shadow color
	public void draw( Graphics g, int x, int y, int color, int shadowColor ){
		drawLines( g, x, y, color, shadowColor, true, false, false );
	}
	
	//Draws text with a one-pixel offset shadow in the given shadow color, without outline
	public void drawPlain(Graphics g, int x, int y, int color, int shadowColor){
		drawWithShadow( g, x, y, color, shadowColor, false );
	}
	
	//Draws text with given colors and if outline is true then creates an outline
	public void drawWithShadow( Graphics g, int x, int y, int color, int shadowColor, boolean drawOutline ){
		drawLines( g, x + 1, y + 1, shadowColor, shadowColor, false, true, drawOutline );
		drawLines( g, x, y, color, color, false, false, drawOutline );
	}
	
	//Stores the colored segments of the input in the segment arrays and returns
	//the text with each colored segment replaced by spaces of about the same width
	public String stripColorTags(String input){
		int lengthOfInput = input.length();
		Integer color = null;
		boolean outTag = true;
		String temp = "";
		StringBuffer resultBuff = new StringBuffer();
	
		int[] colorStarts = new int[ lengthOfInput ];
		String[] colorTexts = new String[ lengthOfInput ];
		int[] colorColors = new int[ lengthOfInput ];
		int colortextcount = 0;
	
		int chars = 0;
		for ( int i = 0; i < lengthOfInput; i++ )
		{
			//Check for markup
			if ( input.charAt( i ) == '<' )
			{
				if ( input.charAt( i + 1 ) == 'c' )
				{
					i = i + 2;
					StringBuffer hex = new StringBuffer();
					while ( input.charAt( i ) != '>' )
					{
						hex.append( input.charAt( i ) );
						i++;
					}
	
					color = new Integer( Integer.parseInt( hex.toString(), 16 ) );
					outTag = false;
	
					resultBuff.append( temp );
					temp = "";
					continue;
				}
				else
				if ( input.charAt( i + 1 ) == '/' )
				{
					i = i + 3;
	
					if ( !temp.equals( "" ) )
					{
						int width = AppState.font.stringWidth( temp );
						int padding = width / spaceWidth;
						if ( width % spaceWidth != 0 )
							padding++;
		
						for ( int p = 0; p < padding; p++ )
						{
							resultBuff.append( " " );
						}
		
						colorStarts[ colortextcount ] = chars;
						chars += temp.length();
		
						colorTexts[ colortextcount ] = temp;
						colorColors[ colortextcount ] = color;
						temp = "";
						colortextcount++;
					}
	
					outTag = true;
					color = null;
					continue;
				}
			}
	
			char nextChar = input.charAt( i );
	
			if ( nextChar == '\n' && temp == "" && outTag == false )
			{
				StringBuffer sb = new StringBuffer( temp );
				sb.append( nextChar );
				temp = sb.toString();
				continue;
			}
			if ( nextChar != '\n' )
			{
				if ( outTag == false )
				{
					StringBuffer sb = new StringBuffer( temp );
					sb.append( nextChar );
					temp = sb.toString();
				}
				else
				{
					chars++;
					StringBuffer sb = new StringBuffer( temp );
					sb.append( nextChar );
					temp = sb.toString();
				}
			}
	
			if ( i == input.length() - 1 )
			{
				resultBuff.append( temp );
				temp = "";
			}
		}
	
		//Arrays to store information to reduce redundancy
		segmentColors = new int[ colortextcount ];
		segmentStarts = new int[ colortextcount ];
		segmentTexts = new String[ colortextcount ];
		if ( colortextcount > 0 )
		{
			System.arraycopy( colorColors, 0, segmentColors, 0, colortextcount );
			System.arraycopy( colorStarts, 0, segmentStarts, 0, colortextcount );
			System.arraycopy( colorTexts, 0, segmentTexts, 0, colortextcount );
		}
	
		temp = null;
		colorStarts = null;
		colorTexts = null;
		colorColors = null;
	
		return resultBuff.toString();
	}
	
	
	
	public int getHeight(){
	//Returns calculated height in pixels
		return height;
	}
	
	public int getLinesPerPage()
	{
	//Returns how much lines a page has
		return linesPerPage;
	}
	
	public int getMaxWidth()
	{
	//Returns the maximum width in pixels among all lines
		return maxWidth;
	}
	
	public int getCurrentPage()
	{
	//Gets the 0-based index of the current page
		return currentPage;
	}
	
	public int getPageCount()
	{
	//Returns the pages in this pagedtext
		return pageCount;
	}
	
	
	//Strips markup for pagedtext to use
	public String stripMarkup( String text, boolean addpadding )
	{
		int length = text.length();
		StringBuffer resultbuff = new StringBuffer();
	
		for ( int i = 0; i < length; )
		{
			char cur = text.charAt( i );
	
			if ( addpadding )
			{
				if ( cur == '<' )
				{
					while ( text.charAt( i ) != '>' )
						i++;
	
					i++;
				}
				else if ( text.charAt( i ) == '#' )
				{
					while ( text.charAt( i ) != '*' )
					{
						i++;
					}
					i++;
					resultbuff.append( paddingText );
				}
				else
				{
					resultbuff.append( cur );
					i++;
				}
			}
			else
			{
				if ( cur == '<' )
				{
					while ( text.charAt( i ) != '>' )
						i++;
	
					i++;
				}
				else
				{
					resultbuff.append( cur );
					i++;
				}
			}
		}
		return resultbuff.toString();
	}
	
	public String stripIconCodes( String text )
	{
		int length = text.length();
		StringBuffer resultbuff = new StringBuffer();
	
		int i = 0;
		while ( i < length )
		{
			char cur = text.charAt( i );
	
			if ( text.charAt( i ) == '#' )
			{
				while ( text.charAt( i ) != '*' )
				{
					i++;
				}
				i++;
				resultbuff.append( paddingText );
			}
			else
			{
				resultbuff.append( cur );
				i++;
			}
		}
		return resultbuff.toString();
	}
	
	
	
	//Returns line num that range offset is found.
	//For example 102. character in string could be found on first line,
	//this will return zero
	//@param offset
	//@return line number
	private int lineAt( int offset )
	{
		for ( int c = 0; c < lineOffsets.length; c++ )
		{
			if ( lineOffsets[ c ] <= offset && offset < ( lineOffsets[ c ] + lineLengths[ c ] ) )
				return c;
		}
		return -1;
	}
	
	//Returns the width to be used when generating
	//@return width in pixels
	public int getWidth()
	{
		return width;
	}
	
	//Returns how much lines the markup has
	//@return
	public int getLineCount()
	{
		return lines.length;
	}
	
	
	public void nextPage()
	{
		currentPage++;
		if ( currentPage >= pageCount )
			currentPage = pageCount - 1;
		clearRuns();
	}
	
	public void previousPage()
	{
		currentPage--;
		if ( currentPage < 0 )
			currentPage = 0;
		clearRuns();
	}
	
	public PagedText copyWithLayout( int newStart, int newRest, int newPage )
	{
		PagedText other = new PagedText();
		other.lines = lines;
		
		other.firstPageLines = newStart;
		other.linesPerPage = newRest;
		int rest = other.lines.length - other.firstPageLines;
		other.pageCount = ( other.lines.length > 0 ? 1 : 0 ) + ( rest > 0 ? rest / other.linesPerPage : 0 );
	
		if ( rest > 0 && rest % other.linesPerPage != 0 )
			other.pageCount++;
	
		other.currentPage = newPage;
	
		other.lineOffsets = lineOffsets;
		other.lineLengths = lineLengths;
		other.segmentColors = segmentColors;
		other.segmentTexts = segmentTexts;
		other.segmentStarts = segmentStarts;
		other.width = width;
		other.originalLines = originalLines;
		other.iconLines = iconLines;
		other.iconXs = iconXs;
		other.hasIcons = hasIcons;
		other.maxWidth = maxWidth;
		other.icons = icons;
	
		other.runColors = null;
		other.runXs = null;
		other.runYs = null;
		other.runTexts = null;
	
		return other;
	}
	

	/** Run of spaces about as wide as one CJK character, set by initMetrics **/
	public static String spacer = " ";
	
	/** Separator character used together with spacer when post-processing wrapped lines **/
	public static String separator = "｜";
	
	/** Width of space character **/
	public static int spaceWidth = AppState.font.stringWidth( " " );
	
	/** Padding text that stands in for an icon code **/
	public static String paddingText = " ";
	
	/** If metrics has been initialized **/
	public static boolean initialized = false;

}
