package rtf;

import app.logs.Debug2;

/**
 * Implementación de un tabla de propiedades por texto.
 **/
public class PropertyTable
{

	
	/**
	 * Vector de entradas que contiene el listado de entradas.
	 **/
	Entry buckets[];
	
	/**
	 * Contructor por defecto.
	 **/
	public PropertyTable()
	{
		// hashIndex and clear use 17 directly, so all three places must change together.
		final int count = 17;
		buckets = new Entry[ count ];
	}
	
	/**
	 * Devuelve el &#237;ndice de hash para el texto indicado.
	 **/
	protected int hashIndex( String txt )
	{
		Debug2.assertTrue( txt != null );
		// A null txt fails here, because hashCode on null throws.
		int idx = txt.hashCode();
		if( idx < 0 )
			idx = -idx;
		
		return Math.abs( idx % 17 ); // fixed count
	}
	
	/**
	 * Registra un texto con sus propiedades.
	 **/
	public boolean put( String txt, TextProperties props )
	{
		Entry entry = new Entry();
		entry.value = props;
		entry.key = txt;
		
		int idx = hashIndex( txt );
		// New entries go at the head of the chain and duplicates are not removed, so get returns
		// the latest entry put for a key.
		entry.next = buckets[ idx ];
		buckets[ idx ] = entry;
		
		return true;
	}
	
	/**
	 * Vacía toda la tabla de propiedades.
	 **/
	void clear()
	{
		for( int i = 0; i < 17; i++ )
		{
			Entry entry = buckets[ i ];
			while( entry != null )
			{
				Entry temp = entry;
				entry.key = null;
				entry = entry.next;
				temp.next = null;
			}
			buckets[ i ] = null;
		}
	}
	
	/**
	 * Busca las propiedades registradas para el texto indicado.
	 * 
	 * @return si el texto indicado se encuentra registrado se devuelve las propiedades asociadas; si no se devuelve <code>null</code>.
	 **/
	public TextProperties get( String txt )
	{
		int idx = hashIndex( txt );
		Entry entry = buckets[ idx ];
		while( entry != null )
		{
			if( txt.equals( entry.key ) )
				return entry.value;
			
			entry = entry.next;
		}
		
		return null;
	}
	
	static class Entry
	{
		String key;
		TextProperties value;
		Entry next; // for handling collisions
	}
}
