package rtf;

/**
 * Implementación de las propiedades de un texto.
 **/
public class TextProperties
{
	

	
	/**
	 * Indica la alineación del texto.
	 **/
	public int alignment;
	
	/**
	 * Indica indicadores de tabulaciones.
	 **/
	public int tabFlags;
	
	/**
	 * Indica indicadores de estilo.
	 **/
	public int styleFlags;
	
	/**
	 * Anchura del borde del texto.
	 **/
	public int borderWidth;
	
	/**
	 * Estilo del borde del texto.
	 **/
	public int borderStyle;
	
	/**
	 * Color del texto.
	 **/
	public long textColor;
	
	/**
	 * Color de fondo en formato RGB.
	 **/
	public long backgroundColor;
	
	/**
	 * Número de la fuente.
	 **/
	public int fontNumber;
	
	/**
	 * Espaciado superior del texto.
	 **/
	public int topSpacing;
	
	/**
	 * Espaciado inferior del texto.
	 **/
	public int bottomSpacing;
	
	/**
	 * Indentación del borde derecho.
	 **/
	public int rightIndent;
	
	/**
	 * Posición del tabulador.
	 **/
	public int tabPosition;
	
	/**
	 * Indica salto de página anterior al texto.
	 **/
	public int pageBreakBefore;
	
	/**
	 * Indica retención con el texto que le sigue.
	 **/
	public int keepWithNext;
	
	/**
	 * Indica control de líneas viudas.
	 **/
	public int widowControl;
	
	/**
	 * Indica mantener líneas juntas.
	 **/
	public int keepLines;
	
	/**
	 * Posicion X del marco del texto.
	 **/
	public int frameX;
	
	/**
	 * Posicion Y del marco del texto.
	 **/
	public int frameY;
	
	/**
	 * Indica el nivel de esquema.
	 **/
	public int outlineLevel;
	
	/**
	 * Indica el juego de caracteres.
	 **/
	public int charset;
	
	/**
	 * Indica mantener el texto unido.
	 **/
	public int keepTogether;
	
	/**
	 * Indica texto en negrita.
	 **/
	public int boldFlag;
	
	/**
	 * Indica texto en itálica.
	 **/
	public int italicFlag;
	
	/**
	 * Indica texto subrayado.
	 **/
	public int underlineFlag;
	
	/**
	 * Indica texto tachado.
	 **/
	public int strikeFlag;
	
	/**
	 * Indica el tamaño.
	 **/
	public long sizeTwips;
	
	/**
	 * Indica el color de la sombra.
	 **/
	public int shadingColor;
	
	/**
	 * Indica el patrón de la sombra
	 **/
	public int shadingPattern;
	
	/**
	 * Indica el nivel de numeración.
	 **/
	public int numberingLevel;
	
	/**
	 * Indica cuáles de las propiedades se aplican.
	 **/
	public int presentFlags;

	
	/**
	 * Contructor por defecto.
	 **/
	public TextProperties()
	{
		backgroundColor = 0xFFFFFFL; // inicializado con blanco
		reset();
	}
	
	/**
	 * Crea una instancia inicializada con los valores por defecto.
	 * 
	 * <i>Esta operación nunca devuelve <code>null</code>.</i>
	 **/
	public static TextProperties createDefault()
	{
		TextProperties props = new TextProperties();
		
		// All twenty low bits are set, so mergeFrom never replaces any property of a default
		// instance.
		props.presentFlags = 0xFFFFF;
		
		props.fontNumber = 0;
		props.topSpacing = 0;
		props.bottomSpacing = 0;
		props.rightIndent = 0;
		props.tabPosition = 0;
		props.pageBreakBefore = 0;
		props.keepWithNext = 0;
		props.widowControl = 0;
		props.keepLines = 0;
		props.charset = -1;
		props.boldFlag = 0;
		props.italicFlag = 0;
		props.underlineFlag = 0;
		props.strikeFlag = 0;
		// The default alignment here is 1, while reset leaves 2. Fields not set here, such as
		// sizeTwips and backgroundColor, keep the values reset gave them.
		props.alignment = 1;
		props.borderWidth = 0;
		props.styleFlags = 0;
		props.borderStyle = 0;
		props.tabFlags = 0;
		props.keepTogether = 0;
		props.outlineLevel = 0;
		props.shadingColor = 0;
		props.shadingPattern = 0;
		props.numberingLevel = 0;
		
		return props;
	}
	
	/**
	 * Copia de <code>prop</code> las propiedades indicadas en <code>inheritedProperties</code>
	 * que aún no están presentes en la instancia actual y sí lo están en <code>prop</code>.
	 **/
	public void mergeFrom( TextProperties prop, int inheritedProperties )
	{
		// Each block copies one property only when the caller asks for its bit, this instance
		// lacks it and prop has it, so values already present are never overwritten. Bits 2, 8,
		// 0x20, 0x100, 0x400, 0x4000, 0x40000 and 0x80000 are never merged.
		if( ( ( inheritedProperties & 1 ) != 0 ) && ( ( presentFlags & 1 ) == 0 ) && ( ( prop.presentFlags & 1 ) != 0 ) )
		{
			fontNumber = prop.fontNumber;
			presentFlags |= 1;
		}
		
		if( ( ( inheritedProperties & 4 ) != 0 ) && ( ( presentFlags & 4 ) == 0 ) && ( ( prop.presentFlags & 4 ) != 0 ) )
		{
			charset = prop.charset;
			presentFlags |= 4;
		}
		
		if( ( ( inheritedProperties & 0x10 ) != 0 ) && ( ( presentFlags & 0x10 ) == 0 ) && ( ( prop.presentFlags & 0x10 ) != 0 ) )
		{
			alignment = prop.alignment;
			presentFlags |= 0x10;
		}
		
		if( ( ( inheritedProperties & 0x10000 ) != 0 ) && ( ( presentFlags & 0x10000 ) == 0 ) && ( ( prop.presentFlags & 0x10000 ) != 0 ) )
		{
			borderStyle = prop.borderStyle;
			presentFlags |= 0x10000;
		}
		
		if( ( ( inheritedProperties & 0x40 ) != 0 ) && ( ( presentFlags & 0x40 ) == 0 ) && ( ( prop.presentFlags & 0x40 ) != 0 ) )
		{
			// Only style bit 2 is taken from prop, and the other style bits stay as they are.
			styleFlags = ( styleFlags & ~2 ) | ( prop.styleFlags & 2 );
			presentFlags |= 0x40;
		}
		
		if( ( ( inheritedProperties & 0x1000 ) != 0 ) && ( ( presentFlags & 0x1000 ) == 0 ) && ( ( prop.presentFlags & 0x1000 ) != 0 ) )
		{
			// Style bit 4 is merged the same way, under its own present bit 0x1000.
			styleFlags = ( styleFlags & ~4 ) | ( prop.styleFlags & 4 );
			presentFlags |= 0x1000;
		}
		
		if( ( ( inheritedProperties & 0x80 ) != 0 ) && ( ( presentFlags & 0x80 ) == 0 ) && ( ( prop.presentFlags & 0x80 ) != 0 ) )
		{
			borderWidth = prop.borderWidth;
			presentFlags |= 0x80;
		}

		if( ( ( inheritedProperties & 0x200 ) != 0 ) && ( ( presentFlags & 0x200 ) == 0 ) && ( ( prop.presentFlags & 0x200 ) != 0 ) )
		{
			textColor = prop.textColor;
			presentFlags |= 0x200;
		}

		if( ( ( inheritedProperties & 0x800 ) != 0 ) && ( ( presentFlags & 0x800 ) == 0 ) && ( ( prop.presentFlags & 0x800 ) != 0 ) )
		{
			outlineLevel = prop.outlineLevel;
			presentFlags |= 0x800;
		}

		if( ( ( inheritedProperties & 0x2000 ) != 0 ) && ( ( presentFlags & 0x2000 ) == 0 ) && ( ( prop.presentFlags & 0x2000 ) != 0 ) )
		{
			// The whole tabFlags value is replaced, including bit 1, which applyProperty may have
			// moved in from the style.
			tabFlags = prop.tabFlags;
			presentFlags |= 0x2000;
		}

		if( ( ( inheritedProperties & 0x20000 ) != 0 ) && ( ( presentFlags & 0x20000 ) == 0 ) && ( ( prop.presentFlags & 0x20000 ) != 0 ) )
		{
			shadingPattern = prop.shadingPattern;
			presentFlags |= 0x20000;
		}
		
		if( ( ( inheritedProperties & 0x8000 ) != 0 ) && ( ( presentFlags & 0x8000 ) == 0 ) && ( ( prop.presentFlags & 0x8000 ) != 0 ) )
		{
			shadingColor = prop.shadingColor;
			presentFlags |= 0x8000;
		}
	}
	
	/**
	 * Resetea el valor de la instancia.
	 **/
	public void reset()
	{
		// Clearing presentFlags marks every property absent, so a later mergeFrom may fill any of
		// them.
		presentFlags = 0;
		keepTogether = 0;
		tabFlags = 0;
		alignment = 2;
		styleFlags = 0;
		borderWidth = 0;
		borderStyle = 0;
		textColor = 0;
		backgroundColor = 0xFFFFFFL;
		fontNumber = 0;
		topSpacing = 0;
		bottomSpacing = 0;
		rightIndent = 0;
		tabPosition = 0;
		pageBreakBefore = 0;
		keepWithNext = 0;
		widowControl = 0;
		keepLines = 0;
		outlineLevel = 0;
		charset = -1;
		boldFlag = 0;
		italicFlag = 0;
		underlineFlag = 0;
		strikeFlag = 0;
		shadingColor = 0;
		sizeTwips = 0;
		shadingPattern = 0;
		numberingLevel = 0;
	}

	public void copyFrom( TextProperties src )
	{
		alignment = src.alignment;
		keepTogether = src.keepTogether;
		tabFlags = src.tabFlags;
		styleFlags = src.styleFlags;
		borderWidth = src.borderWidth;
		borderStyle = src.borderStyle;
		textColor = src.textColor;
		backgroundColor = src.backgroundColor;
		fontNumber = src.fontNumber;
		topSpacing = src.topSpacing;
		bottomSpacing = src.bottomSpacing;
		rightIndent = src.rightIndent;
		tabPosition = src.tabPosition;
		pageBreakBefore = src.pageBreakBefore;
		keepWithNext = src.keepWithNext;
		widowControl = src.widowControl;
		keepLines = src.keepLines;
		outlineLevel = src.outlineLevel;
		charset = src.charset;
		boldFlag = src.boldFlag;
		italicFlag = src.italicFlag;
		underlineFlag = src.underlineFlag;
		strikeFlag = src.strikeFlag;
		sizeTwips = src.sizeTwips;
		shadingColor = src.shadingColor;
		shadingPattern = src.shadingPattern;
		numberingLevel = src.numberingLevel;
		frameX = src.frameX;
		frameY = src.frameY;
		// presentFlags is copied too, so the copy merges exactly as the source would.
		presentFlags = src.presentFlags;
	}
}
