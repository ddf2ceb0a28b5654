/*
 * Draws a decorative illustration laid out on a fixed 320 by 300 design grid that is scaled
 * uniformly to fit the view and centred, coloured with the two constructor colours plus fixed
 * tones.
 */
package com.callalin.quest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class QuestArtwork extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent;
    private final int secondary;
    QuestArtwork(Context context, int accent, int secondary) {
        super(context);
        this.accent = accent;
        this.secondary = secondary;
        // The drawing carries no information, so screen readers skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.save();
        // The smaller ratio keeps the whole design visible: a 640 by 300 view gives scale 1, x =
        // 160 and y = 0, so the art is centred horizontally.
        float scale = Math.min(width / 320f, height / 300f);
        float x = (width - (320f * scale)) / 2f;
        float y = (height - (300f * scale)) / 2f;
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        // A glow centred at (160, 145) fades to transparent at radius 145.
        paint.setShader(new RadialGradient(160, 145, 145, new int[] {0x50695ED2, 0x00695ED2}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(160, 145, 145, paint);
        // The shader is cleared because a set shader overrides setColor for later drawing.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x336FFFFF);
        canvas.save();
        // The rotation sits inside its own save and restore, so only this ellipse is tilted by 24
        // degrees about the glow centre.
        canvas.rotate(-24, 160, 145);
        canvas.drawOval(8, 75, 312, 216, paint);
        canvas.restore();

        paint.setStrokeWidth(14);
        paint.setColor(0xFF303650);
        // This thick outline is drawn before the body, whose top at 100 covers its lower part and
        // leaves only the upper arch visible.
        canvas.drawRoundRect(73, 58, 247, 177, 48, 48, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(68, 92, 242, 220, new int[] {0xFF364862, 0xFF111A2C}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(41, 100, 279, 224, 42, 42, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(secondary);
        // The same rectangle is stroked again so the filled body gets an edge in the secondary
        // colour.
        canvas.drawRoundRect(41, 100, 279, 224, 42, 42, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(65, 130, 256, 195, new int[] {accent, secondary}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(67, 132, 253, 192, 27, 27, paint);
        paint.setShader(null);
        paint.setColor(0xFF172A39);
        // A darker panel is drawn slightly inset over the accent gradient, leaving a thin gradient
        // border around it.
        canvas.drawRoundRect(75, 139, 245, 185, 22, 22, paint);
        paint.setColor(accent);
        canvas.drawCircle(110, 161, 8, paint);
        canvas.drawCircle(210, 161, 8, paint);
        paint.setColor(secondary);
        canvas.drawCircle(274, 73, 5, paint);
        paint.setColor(accent);
        canvas.drawCircle(39, 226, 4, paint);
        // Undoes the translate and scale from the first save so later drawing on this canvas is
        // unaffected.
        canvas.restore();
    }
}
