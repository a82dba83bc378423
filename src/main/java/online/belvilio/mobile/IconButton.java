/*
 * A focusable, clickable view that draws one small stroked icon, picked by the kind string,
 * centred in the view. Drawing coordinates are density-independent units around the centre. A
 * filled disc appears behind the icon while the view is pressed or focused. Any change in drawable
 * state triggers a redraw, and accessibility services see the view as a Button. An unrecognised
 * kind leaves the path empty, so only the highlight is drawn.
 */
package online.belvilio.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

final class IconButton extends View {
  /**
   * Matched exactly in the onDraw switch. An unknown value draws no icon, and a null value makes
   * the string switch throw NullPointerException.
   */
  private final String kind;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  IconButton(Context context, String kind, String description) {
    super(context);
    this.kind = kind;
    setContentDescription(description);
    setClickable(true);
    setFocusable(true);
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName(Button.class.getName());
  }

  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Redraws so the pressed or focused highlight and the enabled colour follow state changes.
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    float scale = getResources().getDisplayMetrics().density;
    // After the translate and this scale, the numbers below are in dp around the centre. For
    // example, at density 3 the highlight radius of 21 becomes 63 px.
    canvas.scale(scale, scale);
    if (isPressed() || isFocused()) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0x267450D4);
      canvas.drawCircle(0, 0, 21, paint);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setColor(isEnabled() ? 0xFFE7DCF6 : 0xFF8D7C9E);
    Path path = new Path();
    switch (kind) {
      case "settings":
        canvas.drawCircle(0, 0, 3.5f, paint);
        // Gear outline: 32 points, every fourth pair pushed out as a tooth.
        for (int i = 0; i < 32; i++) {
          double angle = Math.PI * i / 16.0;
          // The angle step is π/16, or 11.25°. Indices 0 and 3 mod 4 use radius 10, so i=3 and i=4
          // form one tooth, giving 8 teeth, with i=1,2 as the valleys between them.
          float r = i % 4 == 0 || i % 4 == 3 ? 10f : 8f;
          float x = (float) Math.cos(angle) * r;
          float y = (float) Math.sin(angle) * r;
          if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        break;
      case "more":
        paint.setStyle(Paint.Style.FILL);
        // Fill style makes the three dots at x = -7, 0 and 7 solid. The empty path drawn
        // afterwards adds nothing.
        for (int x : new int[]{-7, 0, 7}) canvas.drawCircle(x, 0, 1.7f, paint);
        break;
      case "back":
        path.moveTo(3, -8); path.lineTo(-5, 0); path.lineTo(3, 8);
        break;
      case "refresh":
        // The arc's box is centred at (-2, 0) with radius 9. It sweeps 315° starting at 45°, which
        // leaves a gap, and the arrowhead drawn next sits around (7, 0).
        canvas.drawArc(-11, -9, 7, 9, 45, 315, false, paint);
        path.moveTo(3, -4); path.lineTo(7, 0); path.lineTo(11, -4);
        break;
      case "down":
        path.moveTo(-5, -2); path.lineTo(0, 3); path.lineTo(5, -2);
        break;
      case "up":
        path.moveTo(-5, 2); path.lineTo(0, -3); path.lineTo(5, 2);
        break;
    }
    // Shared by every case. For settings it draws the gear outline; for back, refresh, down and up
    // it draws the chevron; for more it draws nothing.
    canvas.drawPath(path, paint);
    canvas.restore();
  }
}
