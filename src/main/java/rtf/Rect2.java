package rtf;

/**
 * Implementación de un rect&#225;ngulo.
 **/
public class Rect2
{

	/**
	 * Coordenada izquierda.
	 **/
	public int left;
	
	/**
	 * Coordenada superior.
	 **/
	public int top;
	
	/**
	 * Coordenada derecha.
	 **/
	public int right;
	
	/**
	 * Coordenada inferior.
	 **/
	public int bottom;
	
	/**
	 * Devuelve una copia del punto inferior derecho.
	 **/
	public Point bottomRight()
	{
		return new Point( right, bottom );
	}
	
	/**
	 * Devuelve la intersecci&#243;n entre el rect&#225;ngulo actual y el definido por los par&#225;metros indicados.
	 **/
	public Rect2 intersect( int x, int y, int xe, int ye )
	{
		// check trivial cases...
		if( left > xe )
			return new Rect2();
		else if( top > ye )
			return new Rect2();
		else if (right < x)
			return new Rect2();
		else if (bottom < y)
			return new Rect2();

		if( x <= left )
			x = left;
		if (y <= top)
			y = top;
		
		if( xe >= right )
			xe = right;
		if( ye >= bottom )
			ye = bottom;

		// The result takes a width and a height, so the clamped corners become sizes: this
		// (0,0)-(10,10) with (5,5,20,20) gives Rect2(5,5,5,5), with right and bottom at 10.
		return new Rect2( x, y, xe - x, ye - y );
	}
	
	/**
	 * Indica si el rect&#225;ngulo contiene un punto con las coordenadas indicadas.
	 **/
	public boolean contains( int x, int y )
	{
		// Both edges count, so points on the right and bottom edges are inside.
		return( x >= left) && ( x <= right ) && (y >= top) && (y <= bottom );
	}
	
	/**
	 * Establece la posici&#243;n al punto indicado.
	 **/
	public void setPosition(int x, int y)
	{
		// Width and height are read before left and top change, so the size is kept.
		int dx = width();
		int dy = height();
		
		left = x;
		top = y;
		right = x + dx;
		bottom = y + dy;
	}
	
	/**
	 * Establece las dimensiones seg&#250;n los par&#225;metros indicados.
	 **/
	public void setSize(int dx, int dy) 
	{
		right = left + dx;
		bottom = top + dy;
	}

	/**
	 * Devuelve una copia del punto que define el tope izquierdo.
	 **/
	public Point topLeft() 
	{
		return new Point( left, top );
	}

	/**
	 * Devuelve la altura del rect&#225;ngulo.
	 **/
	public int height() 
	{
		return bottom - top;
	}

	/**
	 * Devuelve el ancho del rect&#225;ngulo.
	 **/
	public int width()
	{
		return right - left;
	}

	/**
	 * Constructor por defecto.
	 **/
	public Rect2()
	{
		left = top = right = bottom = 0;
	}
	
	/**
	 * Takes a width and a height, not the right and bottom edges that intersect receives.
	 */
	public Rect2( int x, int y, int w, int h )
	{
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;
	}
	
	public Rect2( Rect2 rc )
	{
		left = rc.left;
		top = rc.top;
		right = rc.right;
		bottom = rc.bottom;
	}
}
