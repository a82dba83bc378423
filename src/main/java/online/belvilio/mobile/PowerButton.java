/*
 * Draws a large round power button whose look is fixed when the view is built from a state string
 * and a busy flag: connected, degraded, or waiting. Waiting covers busy, connecting, stopping or
 * degraded. All geometry lives in a 176-unit square that is scaled to the smaller view side and
 * centred. While waiting, a partial ring rotates, and each frame requests the next one for as long
 * as animators are enabled and the view is visible. Accessibility reports a checkable Button that
 * is checked only when connected.
 */
package online.belvilio.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

public final class PowerButton extends View {
  private final boolean connected;
  private final boolean degraded;
  private final boolean waiting;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Shaders are built once in the 176-unit space. The canvas scaling in onDraw fits them to the
   * real size.
   */
  private final Shader halo = new RadialGradient(0, 0, 86,
      new int[]{0x307450D4, 0x0A7450D4, 0x007450D4},
      new float[]{0.60f, 0.90f, 1f}, Shader.TileMode.CLAMP);
  private final Shader rim = new LinearGradient(0, -70, 0, 70,
      new int[]{0xFF8962CF, 0xFF654194, 0xFF382259}, null, Shader.TileMode.CLAMP);
  private final Shader face = new LinearGradient(-42, -52, 42, 52,
      new int[]{0xFF503078, 0xFF604087}, null, Shader.TileMode.CLAMP);

  public PowerButton(Context context, String state, boolean busy, String description) {
    super(context);
    // Exact matches only. Other states, such as "disconnected", leave both flags false, and a null
    // state throws NullPointerException.
    connected = state.equals("connected");
    degraded = state.equals("degraded");
    // Degraded also counts as waiting, so it shows the ring in its own colour.
    waiting = busy || state.equals("connecting") || state.equals("stopping") || degraded;
    setClickable(true);
    setFocusable(true);
    setContentDescription(description);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Defaults to a disconnected, non-busy button.
   */
  public PowerButton(Context context) {
    this(context, "disconnected", false, "Включить VPN");
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName(Button.class.getName());
    info.setCheckable(true);
    info.setChecked(connected);
  }

  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // For example, a 352×400 view gives a scale of 2, so the halo of radius 86 becomes 172 px and
    // fits within the 176 px half-width.
    float scale = Math.min(getWidth(), getHeight()) / 176f;
    float cx = getWidth() / 2f, cy = getHeight() / 2f;
    canvas.save();
    canvas.translate(cx, cy);
    canvas.scale(scale, scale);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(halo);
    canvas.drawCircle(0, 0, 86, paint);
    // Cleared so that the solid outline colour below is used rather than the halo shader.
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0.65f);
    paint.setColor(0xFF62417F);
    canvas.drawCircle(0, 0, 84, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(rim);
    canvas.drawCircle(0, 0, 68, paint);
    paint.setShader(face);
    canvas.drawCircle(0, 0, 51, paint);
    paint.setShader(null);
    if (isPressed()) {
      paint.setColor(0x20FFFFFF);
      canvas.drawCircle(0, 0, 51, paint);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0.8f);
    paint.setColor(0xFF8961AD);
    canvas.drawCircle(0, 0, 51, paint);
    if (isFocused()) {
      paint.setColor(0xFFBCA0FF);
      paint.setStrokeWidth(2f);
      // The focus ring at radius 85 sits between the outer outline (84) and the halo edge (86).
      canvas.drawCircle(0, 0, 85, paint);
    }
    paint.setStrokeCap(Paint.Cap.ROUND);
    // When connected, the icon is stroked twice, wide and then narrower, beneath the final
    // 4.5-unit stroke, which layers a glow around it.
    if (connected) {
      paint.setColor(0x206FD884);
      paint.setStrokeWidth(13);
      drawPowerIcon(canvas);
      paint.setColor(0x406FD884);
      paint.setStrokeWidth(8);
      drawPowerIcon(canvas);
    }
    // Colour precedence is connected, then degraded, then enabled, then disabled.
    int icon = connected ? 0xFF66E3A5 : degraded ? 0xFFFFCB79 : isEnabled() ? 0xFFBCA0FF : 0xFF777093;
    paint.setColor(icon);
    paint.setStrokeWidth(4.5f);
    drawPowerIcon(canvas);
    if (waiting) {
      paint.setColor(degraded ? 0xFFFFCB79 : 0xFFBCA0FF);
      paint.setStrokeWidth(2.5f);
      // With animators disabled, the ring stays still and starts at the top (-90°).
      float start = -90f;
      if (ValueAnimator.areAnimatorsEnabled()) {
        // One turn every 1600 ms. For example, an uptime of 2000 ms leaves 400 ms, giving a start
        // angle of 90°.
        start = (SystemClock.uptimeMillis() % 1600) * 360f / 1600f;
      }
      canvas.drawArc(-83, -83, 83, 83, start, 80f, false, paint);
      // Re-posting from onDraw keeps the animation loop going. It stops once the view is hidden or
      // animators are turned off.
      if (ValueAnimator.areAnimatorsEnabled() && isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
    // Restores the default cap on the paint shared by every draw.
    paint.setStrokeCap(Paint.Cap.BUTT);
    canvas.restore();
  }

  private void drawPowerIcon(Canvas canvas) {
    // A 276° sweep from -48° leaves an 84° gap from -132° to -48°, centred on the top. The stem
    // from y=-28 to y=-2 passes through that gap.
    canvas.drawArc(-21, -21, 21, 21, -48, 276, false, paint);
    canvas.drawLine(0, -28, 0, -2, paint);
  }
}
