package rtf;

import android.graphics.Point;

/**
 * The box of an image node (kind 13) on a line: as large as the image, which stands on the
 * baseline.
 */
class ImageBox extends LayoutBox
{
	Dimensioned image;

	ImageBox( Document node, Dimensioned image )
	{
		super( node );
		this.image = image;
		length = node.getLength();
	}

	@Override
	public boolean breakLines( StorageLocations painter )
	{
		advance = width = image == null ? 0 : image.getWidth();
		ascent = height = image == null ? 0 : image.getHeight();
		return true;
	}

	@Override
	void paint( Rect2 clip, StorageLocations painter, Point mousePoint, Point cursorPoint )
	{
		if( image != null )
			painter.drawImage( x, y, image );
	}

	@Override
	public void release()
	{
		image = null;
	}
}
