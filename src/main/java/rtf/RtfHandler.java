package rtf;

import app.logs.Debug2;

/**
 * Implementación de manejador de contenido RTF.
 **/
public class RtfHandler implements Listener
{

	
	static final Buffer.ControlWord controlWords[];
	static
	{
		// palabras de control 64..95
		controlWords = new Buffer.ControlWord[ 32 ];
		
		// Codes 64 and 65 are the two group codes that endGroup and resetState handle, and they
		// get 0 as the second argument. Every other code gets 1. The index is the code minus 64.
		controlWords[ 0 ] = new Buffer.ControlWord( 64, 0 );
		controlWords[ 1 ] = new Buffer.ControlWord( 65, 0 );
		
		for( int i = 2; i < controlWords.length; i++ )
			controlWords[ i ] = new Buffer.ControlWord( 64 + i, 1 );
	}
	
	
	/**
	 * Propiedades actuales.
	 **/
	TextProperties currentProps;
	
	/**
	 * Nombre bajo el que se registrarán las propiedades actuales.
	 **/
	String pendingStyleName;
	
	/**
	 * Indica la tabla de propiedades.
	 **/
	PropertyTable propertyTable;
	
	/**
	 * Constructor a partir de una tabla de propiedades.
	 **/
	public RtfHandler( PropertyTable propTable )
	{
		propertyTable = propTable;
		currentProps = new TextProperties();
	}
	
	/**
	 * El contenido binario no está soportado: siempre lanza una excepción.
	 **/
	@Override
	public void putBinary( byte[] buff, int off, int n )
	{
		Debug2.assertTrue( false );
		throw new RtfException( 2 );
	}
	
	
	/**
	 * Completa la escritura de un grupo.
	 **/
	@Override
	public void endGroup( int code )
	{
		if( 65 == code )
		{
			// pendingStyleName must have been set by property 77 since group 65 was last reset.
			// Keys are stored in lower case, so lookups must use lower case too.
			if( !propertyTable.put( pendingStyleName.toLowerCase(), currentProps ) )
				throw new RtfException( 1 );
			
			// The table keeps a reference to the stored object, so a fresh one is needed here.
			// Resetting the old one would change the stored entry.
			currentProps = new TextProperties();
		}
		else
		{
			Debug2.assertTrue( 64 == code );
		}
	}
	
	/**
	 * Obtiene el <i>controlword</i> asociado al identificador indicado.
	 * 
	 * @param code El <i>controlword</i> a obtener.
	 * @return Un <i>controlword</i>, o <code>null</code> si el parámetro está fuera de rango.
	 **/
	@Override
	public Buffer.ControlWord getControlWord( int code )
	{
		if( code >= 64 && code <= 95 )
		{
			int idx = code - 64;
			Debug2.assertTrue( controlWords[ idx ].code == code );
			return controlWords[ idx ];
		}
		
		Debug2.assertTrue( false );
		return null;
	}
	
	
	
	/**
	 * Lee un valor numérico del contenido indicado.
	 * 
	 * @return El valor leído.
	 **/
	int readValue( byte[] contents, int off, int n )
	{
		return readInt( contents, off, n );
	}
	
	/**
	 * Lee un entero de <i>n</i> bytes del contenido especificado, a partir de un offset determinado.
	 **/
	int readInt( byte contents[], int offset, int n )
	{
		int val = 0;
		Debug2.assertTrue( n <= 4 );
		while( n > 0 )
		{
			// The bytes are read big-endian, so 0x01 0x2C gives 300. Masking with 0xFF keeps the
			// sign of each byte from spreading. An n of 0 gives 0, and four bytes with the top bit
			// set give a negative value.
			val <<= 8;
			val |= contents[ offset++ ] & 0xFF;
			n--;
		}
		
		return val;
	}
	
	@Override
	public void applyProperty( int code, byte[] data, int offset, int len )
	{
		switch( code )
		{
			case 82:
				// 0x3040 marks style bits 2 and 4 and the tab flags present at once. A value of 5
				// ends as styleFlags 4 with tabFlags bit 1 set.
				currentProps.presentFlags |= 0x3040;
				currentProps.styleFlags = readInt( data, offset, len );
				// el bit 1 del estilo se traslada a los indicadores de tabulación
				if( ( currentProps.styleFlags & 1 ) != 0 )
				{
					currentProps.tabFlags |= 1;
					currentProps.styleFlags &= ~1;
				}
				break;
				
			case 66:
				currentProps.presentFlags |= 1;
				currentProps.fontNumber = readInt( data, offset, len );
				break;
				
			case 67:
				currentProps.presentFlags |= 4;
				Debug2.assertTrue( 1 == len );
				// Single-byte values are read as signed, so 0xFF becomes -1.
				currentProps.charset = data[offset];
				break;

			case 72:
				currentProps.presentFlags |= 0x10;
				Debug2.assertTrue( 1 == len );
				currentProps.alignment = data[offset];
				break;

			case 70:
				// Bit 8 is shared by bold, italic, underline and strike, so setting any one marks
				// all four present.
				currentProps.presentFlags |= 8;
				Debug2.assertTrue( 1 == len );
				currentProps.underlineFlag = data[offset];
				break;

			case 68:
				currentProps.presentFlags |= 8;
				Debug2.assertTrue( 1 == len );
				currentProps.boldFlag = data[offset];
				break;

			case 69:
				currentProps.presentFlags |= 8;
				Debug2.assertTrue( 1 == len );
				currentProps.italicFlag = data[offset];
				break;

			case 71:
				currentProps.presentFlags |= 8;
				Debug2.assertTrue( 1 == len );
				currentProps.strikeFlag = data[offset];
				break;

			case 84:
				currentProps.presentFlags |= 0x40;
				// Only a value of exactly 2 sets the bit; any other value clears it.
				if( readInt( data, offset, len ) == 2 )
					currentProps.styleFlags |= 2;
				else
					currentProps.styleFlags &= ~2;
				break;
				
			case 85:
				currentProps.presentFlags |= 0x1000;
				if( readInt( data, offset, len ) == 4 )
					currentProps.styleFlags |= 4;
				else
					currentProps.styleFlags &= ~4;
				break;
				
			case 93:
				currentProps.presentFlags |= 0x10000;
				currentProps.borderStyle = readInt( data, offset, len );
				break;
				
			case 92:
				currentProps.presentFlags |= 0x80;
				currentProps.borderWidth = readInt( data, offset, len );
				break;
				
			case 75:
				currentProps.presentFlags |= 0x200;
				currentProps.textColor = readValue( data, offset, len );
				break;
				
			case 76:
				currentProps.presentFlags |= 0x400;
				currentProps.backgroundColor = readValue( data, offset, len );
				break;
				
			case 88:
				// Bit 2 is shared by both spacings, the right indent and the tab position. Bit
				// 0x4000 groups the four keep and break values in the same way.
				currentProps.presentFlags |= 2;
				currentProps.topSpacing = readInt( data, offset, len );
				break;
				
			case 89:
				currentProps.presentFlags |= 2;
				currentProps.bottomSpacing = readInt( data, offset, len );
				break;
				
			case 87:
				currentProps.presentFlags |= 2;
				currentProps.rightIndent = readInt( data, offset, len );
				break;
				
			case 90:
				currentProps.presentFlags |= 2;
				currentProps.tabPosition = readInt( data, offset, len );
				break;
				
			case 74:
				currentProps.presentFlags |= 0x100;
				currentProps.sizeTwips = readValue( data, offset, len );
				break;
				
			case 73:
				currentProps.presentFlags |= 0x20;
				Debug2.assertTrue( 1 == len );
				currentProps.keepTogether = data[ offset ];
				break;
				
			case 77:
				try
				{
					// If decoding throws, pendingStyleName keeps its previous value.
					pendingStyleName = new String( data, offset, len, "UTF-8" );
				}
				catch( Exception ex )
				{
					// se ignora
				}
				break;
				
			case 78:
				currentProps.presentFlags |= 0x4000;
				currentProps.widowControl = readInt( data, offset, len );
				break;
				
			case 79:
				currentProps.presentFlags |= 0x4000;
				currentProps.pageBreakBefore = readInt( data, offset, len );
				break;
				
			case 80:
				currentProps.presentFlags |= 0x4000;
				currentProps.keepWithNext = readInt( data, offset, len );
				break;
				
			case 81:
				currentProps.presentFlags |= 0x4000;
				currentProps.keepLines = readInt( data, offset, len );
				break;
				
			case 94:
				currentProps.presentFlags |= 0x40000;
				currentProps.frameX = readInt( data, offset, len );
				break;
				
			case 95:
				currentProps.presentFlags |= 0x80000;
				currentProps.frameY = readInt( data, offset, len );
				break;
				
			case 83:
				currentProps.presentFlags |= 0x800;
				currentProps.outlineLevel = readInt( data, offset, len );
				break;
				
			case 86:
				currentProps.presentFlags |= 0x2000;
				// The value is ORed in, so bit 1 set by case 82 is kept.
				currentProps.tabFlags |= readInt( data, offset, len );
				break;
				
			case 91:
				currentProps.presentFlags |= 0x8000;
				currentProps.shadingColor = readInt( data, offset, len );
				break;
				
			default:
				Debug2.assertTrue( false );
				break;
		}
	}
	
	/**
	 * Resetea el estado interno.
	 **/
	@Override
	public void resetState( int code )
	{
		// Group 64 empties the whole table, group 65 only starts a new entry, and any other code
		// throws.
		if( 64 == code )
			propertyTable.clear();
		else if( 65 != code )
		{
			Debug2.assertTrue( false );
			throw new RtfException( 2 );
		}
		else
		{
			currentProps.reset();
			pendingStyleName = null;
		}
	}
}
