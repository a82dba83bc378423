/*
 * Paints a diagonal gradient over the whole drawable, then two filled wave bands on top of it.
 * Every path point is a fraction of the bounds' width and height, so the shapes stretch to any
 * size. Alpha and colour-filter requests are ignored, and the drawable always reports itself as
 * opaque.
 */
package online.belvilio.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class HomeBackdrop extends Drawable {
  /**
   * One paint is shared by all three fills, so a fill that needs a solid colour must clear the
   * shader first.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  @Override public void draw(Canvas canvas) {
    Rect rect = getBounds();
    float width = rect.width();
    float height = rect.height();
    paint.setShader(new LinearGradient(0, 0, width, height,
        new int[]{0xFF30205D, 0xFF24154B, 0xFF1E123E}, null, Shader.TileMode.CLAMP));
    canvas.drawRect(rect, paint);
    // A shader set on the paint takes precedence over its colour, so without this reset the bands
    // would be painted with the gradient.
    paint.setShader(null);
    Path top = new Path();
    // Upper band: at a height of 1000 it spans about 300 to 490 on the left edge and 460 to 680 on
    // the right edge.
    top.moveTo(0, height * 0.30f);
    top.cubicTo(width * 0.26f, height * 0.49f, width * 0.61f, height * 0.31f, width, height * 0.46f);
    top.lineTo(width, height * 0.68f);
    top.cubicTo(width * 0.58f, height * 0.50f, width * 0.24f, height * 0.71f, 0, height * 0.49f);
    top.close();
    paint.setColor(0x1FBCA0FF);
    canvas.drawPath(top, paint);
    Path bottom = new Path();
    // Lower band: its top edge curves from 57% height on the left to 70% on the right, and it is
    // closed along the bottom edge.
    bottom.moveTo(0, height * 0.57f);
    bottom.cubicTo(width * 0.32f, height * 0.75f, width * 0.68f, height * 0.54f, width, height * 0.70f);
    bottom.lineTo(width, height);
    bottom.lineTo(0, height);
    bottom.close();
    paint.setColor(0x14BCA0FF);
    canvas.drawPath(bottom, paint);
  }
  /**
   * Both callbacks are left empty, so a caller's alpha and colour filter have no effect on
   * drawing.
   */
  @Override public void setAlpha(int alpha) {}
  @Override public void setColorFilter(ColorFilter colorFilter) {}
  @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
