package rtf;

import java.nio.charset.StandardCharsets;

/**
 * Builds the Document of article bytes (grammar and codes: see Buffer), taking named styles from
 * a PropertyTable; a style table (group 64) in the bytes fills that table as RtfHandler does.
 * Use: buffer.setListener( builder ); buffer.parse( bytes ) is true when they are faulty;
 * builder.getDocument().
 */
public class DocumentBuilder extends RtfHandler
{
	static final Buffer.ControlWord nodeWords[];
	static
	{
		// 0-15 open a node of that kind, 16-31 set attribute (code - 16) of the current node.
		nodeWords = new Buffer.ControlWord[ 32 ];
		for( int i = 0; i < nodeWords.length; i++ )
			nodeWords[ i ] = new Buffer.ControlWord( i, i < 16 ? 0 : 1 );
	}

	Document root;

	/** The node whose group is open. */
	Document node;

	/** Number of open groups 64 and 65. */
	int styleGroups;

	public DocumentBuilder( PropertyTable styles )
	{
		super( styles );
	}

	/**
	 * The root node read, or null.
	 */
	public Document getDocument()
	{
		return root;
	}

	@Override
	public Buffer.ControlWord getControlWord( int code )
	{
		if( code < 64 )
			return code < 32 ? nodeWords[ code ] : null;
		return super.getControlWord( code );
	}

	@Override
	public void resetState( int code )
	{
		if( code >= 64 )
		{
			styleGroups++;
			super.resetState( code );
		}
		else if( node == null )
			node = root = Document.create( code );
		else
			node = node.addChild( code );
	}

	@Override
	public void endGroup( int code )
	{
		if( code >= 64 )
		{
			styleGroups--;
			super.endGroup( code );
		}
		else
			node = node.getParent();
	}

	@Override
	public void applyProperty( int code, byte[] data, int off, int len )
	{
		if( styleGroups > 0 || node == null )
			super.applyProperty( code, data, off, len );
		else if( code < 32 )
			node.setAttribute( code - 16, new String( data, off, len, StandardCharsets.UTF_8 ) );
		else
		{
			if( node.getProperties() == null )
				node.setProperties( new TextProperties() );
			if( code == 77 )
			{
				// A style the table does not have leaves the node as it is.
				TextProperties style = propertyTable.get( new String( data, off, len, StandardCharsets.UTF_8 ).toLowerCase() );
				if( style != null )
					node.getProperties().copyFrom( style );
				return;
			}
			TextProperties styleProps = currentProps;
			currentProps = node.getProperties();
			super.applyProperty( code, data, off, len );
			currentProps = styleProps;
		}
	}

	/**
	 * Text fills the open text node, or else goes into a new text node under the open node.
	 */
	@Override
	public void onText( byte[] data, int off, int len )
	{
		if( styleGroups > 0 || node == null )
			throw new RtfException( 2 );
		Document textNode = node.kind() == 1 ? node : node.addChild( 1 );
		String text = new String( data, off, len, StandardCharsets.UTF_8 );
		textNode.setText( textNode.getText() == null ? text : new String( textNode.getText() ) + text );
	}
}
