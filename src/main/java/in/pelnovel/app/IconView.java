/*
 * Draws one of eight fixed white line glyphs, chosen by kind 0 to 7, over a circle filled with
 * color; any other kind draws only the circle. onDraw works in a 64 by 64 unit grid scaled to the
 * view's size, and reuses one Paint, switching it from fill to stroke on each draw.
 */
package in.pelnovel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class IconView extends View
{
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	final int kind;
	final int color;

	IconView(Context context, int kind, int color)
	{
		super(context);
		this.kind = kind;
		this.color = color;
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	void line(Canvas canvas, float startX, float startY, float endX, float endY)
	{
		canvas.drawLine(startX, startY, endX, endY, paint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		// Scaling also scales the 3-unit stroke, and a non-square view stretches the icon.
		canvas.scale(getWidth() / 64f, getHeight() / 64f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// Radius 31 around the grid center leaves one unit of margin at each edge.
		canvas.drawCircle(32, 32, 31, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3.0f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		Path path = new Path();
		switch(kind)
		{
			case 0 -> {
				path.moveTo(15, 24);
				path.lineTo(23, 32);
				path.lineTo(32, 19);
				path.lineTo(41, 32);
				path.lineTo(49, 24);
				path.lineTo(45, 43);
				path.lineTo(19, 43);
				path.close();
				canvas.drawPath(path, paint);
				line(canvas, 20, 49, 44, 49);
			}
			case 1 -> {
				path.moveTo(12, 32);
				path.cubicTo(23, 14, 41, 14, 52, 32);
				path.cubicTo(41, 50, 23, 50, 12, 32);
				canvas.drawPath(path, paint);
				canvas.drawCircle(32, 32, 7, paint);
			}
			case 2 -> {
				// Draws rows at y = 21, 32 and 43, each with a dot and a line.
				for(int y = 21; y < 45; y += 11)
				{
					// A radius-1 circle stroked 3 units wide shows as a solid dot.
					canvas.drawCircle(17, y, 1, paint);
					line(canvas, 26, y, 48, y);
				}
			}
			case 3 -> {
				canvas.drawRoundRect(20, 16, 46, 50, 2, 2, paint);
				canvas.drawRoundRect(27, 12, 39, 20, 2, 2, paint);
				// Draws lines at y = 28, 36 and 44.
				for(int y = 28; y < 46; y += 8) line(canvas, 27, y, 39, y);
			}
			case 4 -> {
				line(canvas, 27, 17, 23, 47);
				line(canvas, 42, 17, 38, 47);
				line(canvas, 18, 27, 49, 27);
				line(canvas, 16, 38, 47, 38);
			}
			case 5 -> {
				canvas.drawCircle(17, 33, 5, paint);
				canvas.drawCircle(45, 19, 5, paint);
				canvas.drawCircle(45, 47, 5, paint);
				line(canvas, 22, 31, 40, 21);
				line(canvas, 22, 35, 40, 45);
			}
			case 6 -> {
				path.moveTo(32, 14);
				path.lineTo(47, 20);
				path.lineTo(46, 36);
				path.quadTo(44, 46, 32, 51);
				path.quadTo(20, 46, 18, 36);
				path.lineTo(17, 20);
				path.close();
				canvas.drawPath(path, paint);
				line(canvas, 24, 32, 30, 38);
				line(canvas, 30, 38, 40, 27);
			}
			case 7 -> {
				for(int index = 0; index < 10; index++)
				{
					// Ten vertices 36 degrees apart, starting straight up and alternating radius
					// 20 and 9, outline a five-pointed star.
					double angle = -Math.PI / 2 + index * Math.PI / 5;
					float radius = index % 2 == 0 ? 20 : 9;
					float x = 32 + (float)Math.cos(angle) * radius;
					float y = 32 + (float)Math.sin(angle) * radius;
					if(index == 0) path.moveTo(x, y); else path.lineTo(x, y);
				}
				path.close();
				canvas.drawPath(path, paint);
			}
		}
		canvas.restore();
	}
}
