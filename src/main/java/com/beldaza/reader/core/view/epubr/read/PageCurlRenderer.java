/*
 * Animates a 500 ms page turn on a canvas supplied by a StepAnimationCurlView. startCurl stores
 * the page bitmap, the direction and the mode, and records the start time. Each scheduleNext runs
 * on the 10 ms redraw interval. It refreshes currentTime and, outside drawFlat mode, fetches the
 * back-side bitmap from the view once 50 ms have passed. It calls stop after the duration, and
 * stop recycles both bitmaps. drawCurl turns elapsed time into a 0–1 ratio. In half-page mode the
 * first half of that ratio curls the page and the second half shows its back, using a path, rects
 * and a matrix that every frame reuses.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.shared.PeriodicRedrawIndicator;

/**
 * Page curl渲染器
 */
public class PageCurlRenderer extends PeriodicRedrawIndicator {

	/**
	 * Length of the whole turn in milliseconds; drawCurl divides elapsed time by it and
	 * scheduleNext stops once it is exceeded.
	 */
	private static final long ANIMATION_DURATION = 500;

	/**
	 * Paints are configured once here; dp sizes go through the view so stroke and blur widths
	 * follow screen density.
	 */
	public PageCurlRenderer(StepAnimationCurlView view) {
		super(view);
		edgePaint.setStyle(Paint.Style.STROKE);
		edgePaint.setColor(0xFF888888);
		edgePaint.setStrokeWidth(ViewUtil.dpToPxForView(view, 3f));
		edgePaint.setAntiAlias(true);
		backPaint.setColor(0xFFFFFFFF);
		// Even-odd filling leaves any region where the outline crosses itself unfilled.
		curlPath.setFillType(Path.FillType.EVEN_ODD);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setColor(0xFFCCCCCC);
		// Blur radius and stroke width are both 10 dp, so the shadow line is as soft as it is
		// wide.
		shadowPaint.setMaskFilter(new BlurMaskFilter(ViewUtil.dpToPxForView(view, 10f),
				BlurMaskFilter.Blur.NORMAL));
		shadowPaint.setStrokeWidth(ViewUtil.dpToPxForView(view, 10f));
		fillPaint.setColor(0xFFFFFFFF);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public StepAnimationCurlView getCurlView() {
		return (StepAnimationCurlView) view;
	}

	@Override
	public int getIntervalMs() {
		// About 50 redraws over the 500 ms turn.
		return 10;
	}

	/**
	 * Draws nothing unless running; all geometry assumes the canvas origin, so a nonzero left or
	 * top throws AppException.
	 */
	public void drawCurl(Canvas canvas, float left, float top, float width, float height) {
		if (!running) {
			return;
		}
		if (left != 0) {
			throw new AppException("INTERNAL ERROR");
		}
		if (top != 0) {
			throw new AppException("INTERNAL ERROR");
		}
		// Example: 250 ms elapsed gives 0.5; a frame arriving after 500 ms would exceed 1, so it
		// is clamped.
		float ratio = 1f * (currentTime - startTime) / ANIMATION_DURATION;
		if (ratio > 1f) {
			ratio = 1f;
		}
		// With drawFlat set, a single curl sweeps over the full width using the whole bitmap;
		// otherwise a half-page flip with a curl phase and a back phase is drawn.
		if (drawFlat) {
			drawCurlPage(canvas, 0, width, height, ratio, false);
		} else {
			drawFlatPage(canvas, width, height, ratio);
		}
	}

	/**
	 * progress is reversed when mirrored so the fold moves the other way; example: width 400 and
	 * amount 0.25 put the fold at 100 and the page in 100..400, while mirrored gives progress
	 * 0.75, a fold at 300 and the page in 0..300.
	 */
	private void drawCurlPage(Canvas canvas, float left, float width, float height,
			float amount, boolean clearBackground) {
		float progress = mirrored ? 1f - amount : amount;
		float posX = left + width * progress;
		if (mirrored) {
			destRect.set((int) left, 0, (int) posX, (int) height);
		} else {
			destRect.set((int) (progress * width), 0, (int) width, (int) height);
		}
		// When clearBackground is set, only one half of the bitmap (the left half normally, the
		// right half mirrored) is squeezed into destRect; otherwise the whole bitmap is.
		if (clearBackground) {
			int bitmapWidth = pageBitmap.getWidth();
			int bitmapHeight = pageBitmap.getHeight();
			if (mirrored) {
				srcRect.set(bitmapWidth / 2, 0, bitmapWidth, bitmapHeight);
			} else {
				srcRect.set(0, 0, bitmapWidth / 2, bitmapHeight);
			}
			canvas.drawBitmap(pageBitmap, srcRect, destRect, null);
		} else {
			canvas.drawBitmap(pageBitmap, null, destRect, null);
		}
		// Frame lines along the left edge and along the top and bottom up to the fold.
		canvas.drawLine(0, 0, 0, height, edgePaint);
		canvas.drawLine(0, 0, (posX), 0, edgePaint);
		canvas.drawLine(0, height, (posX), height, edgePaint);
		// Fold size grows with amount; example: width 400 and amount 0.5 give sizeA 40 (top
		// overhang) and sizeB 80 (bottom arc radius).
		float sizeA = 0.2f * width * amount;
		float sizeB = 0.4f * width * amount;
		curlPath.reset();
		if (mirrored) {
			curlPath.moveTo(posX - sizeA, 0);
		} else {
			curlPath.moveTo(posX + sizeA, 0);
		}
		curlPath.lineTo((posX), 0);
		curlPath.lineTo((posX), height);
		float posB = mirrored ? posX - sizeB : posX + sizeB;
		// Square of side 2·sizeB centred at (posB, height); the arc is its upper-left quarter
		// normally and its upper-right quarter when mirrored.
		curlBounds.set(posB - sizeB, height - sizeB, posB + sizeB, height + sizeB);
		if (mirrored) {
			curlPath.arcTo(curlBounds, 0, -90);
		} else {
			curlPath.arcTo(curlBounds, 180, 90);
		}
		if (mirrored) {
			curlPath.lineTo(posX - sizeB, height - sizeB);
		} else {
			curlPath.lineTo(posX + sizeB, height - sizeB);
		}
		if (mirrored) {
			curlPath.lineTo(posX - sizeA, 0);
		} else {
			curlPath.lineTo(posX + sizeA, 0);
		}
		curlPath.close();
		// Outline is stroked first, then filled with white so the folded part reads as blank
		// paper.
		canvas.drawPath(curlPath, edgePaint);
		canvas.drawPath(curlPath, backPaint);
		// Shadows are drawn only on a software canvas; each is offset by half the 10 dp stroke,
		// and the arc's bounds move down by the same amount.
		if (!canvas.isHardwareAccelerated()) {
			float shadowWidth = 1f * shadowPaint.getStrokeWidth() / 2;
			if (mirrored) {
				canvas.drawLine(posX, 0, posX + shadowWidth, height, shadowPaint);
			} else {
				canvas.drawLine(posX, 0, posX - shadowWidth, height, shadowPaint);
			}
			curlBounds.set(curlBounds.left, curlBounds.top + shadowWidth,
					curlBounds.right, curlBounds.bottom + shadowWidth);
			if (mirrored) {
				canvas.drawArc(curlBounds, 0, -90, false, shadowPaint);
			} else {
				canvas.drawArc(curlBounds, 180, 90, false, shadowPaint);
			}
		}
	}

	/**
	 * Back phase: at amount 0 the sizes equal the curl phase's end (0.2 and 0.4 of width, arc at
	 * height−0.4·width), so the two phases join; at 1 the back covers the full width and height.
	 * Example: width 200, height 600, amount 0.5 gives sizeA 120, sizeB 140, sizeC 560.
	 */
	private void drawCurlBack(Canvas canvas, float left, float width, float height,
			float amount) {
		float sizeA = width * amount + width * 0.2f * (1f - amount);
		float sizeB = width * amount + width * 0.4f * (1f - amount);
		float sizeC = height * amount + (height - width * 0.4f) * (1f - amount);
		curlPath.reset();
		if (mirrored) {
			curlPath.moveTo(width - sizeA, 0);
		} else {
			curlPath.moveTo(width + sizeA, 0);
		}
		curlPath.lineTo(width, 0);
		curlPath.lineTo(width, height);
		// Arc radius height−sizeC shrinks to 0 as amount reaches 1; example: width 200, height
		// 600, amount 0 gives 80.
		float sizeCStartBase = height - sizeC;
		float sizeCStart = mirrored ? width - sizeCStartBase : width + sizeCStartBase;
		curlBounds.set(sizeCStart - sizeCStartBase, height - sizeCStartBase,
				sizeCStart + sizeCStartBase, height + sizeCStartBase);
		if (mirrored) {
			curlPath.arcTo(curlBounds, 0, -90);
		} else {
			curlPath.arcTo(curlBounds, 180, 90);
		}
		if (mirrored) {
			curlPath.lineTo(width - sizeB, sizeC);
		} else {
			curlPath.lineTo(width + sizeB, sizeC);
		}
		if (mirrored) {
			curlPath.lineTo(width - sizeA, 0);
		} else {
			curlPath.lineTo(width + sizeA, 0);
		}
		// Re-sets the final point to the same top corner before closing.
		if (mirrored) {
			curlPath.setLastPoint(width - sizeA, 0);
		} else {
			curlPath.setLastPoint(width + sizeA, 0);
		}

		curlPath.close();
		canvas.drawPath(curlPath, edgePaint);
		if (!canvas.isHardwareAccelerated()) {
			float shadowWidth = 1f * shadowPaint.getStrokeWidth() / 2;
			if (mirrored) {
				canvas.drawLine(width, 0, (width + shadowWidth), height, shadowPaint);
			} else {
				canvas.drawLine(width, 0, (width - shadowWidth), height, shadowPaint);
			}
			curlBounds.set(curlBounds.left, curlBounds.top + shadowWidth,
					curlBounds.right, curlBounds.bottom + shadowWidth);
			if (mirrored) {
				canvas.drawArc(curlBounds, 0, -90, false, shadowPaint);
			} else {
				canvas.drawArc(curlBounds, 180, 90, false, shadowPaint);
			}
			if (mirrored) {
				canvas.drawLine(width - sizeCStartBase, sizeC + shadowWidth,
						width - sizeB, sizeC + shadowWidth,
						shadowPaint);
			} else {
				canvas.drawLine(width + sizeCStartBase, sizeC + shadowWidth,
						width + sizeB, sizeC + shadowWidth,
						shadowPaint);
			}
			if (mirrored) {
				canvas.drawLine(width - sizeB - shadowWidth, sizeC + shadowWidth,
						width - sizeA - shadowWidth, 0,
						shadowPaint);
			} else {
				canvas.drawLine(width + sizeB + shadowWidth, sizeC + shadowWidth,
						width + sizeA + shadowWidth, 0,
						shadowPaint);
			}
		}
		// If scheduleNext has not fetched the back bitmap yet, it is fetched here; if it is still
		// null, only the white fill is drawn.
		if (backBitmap == null) {
			loadBackBitmap();
		}
		if (backBitmap != null) {
			// scale is the horizontal gap between the top and bottom corners; example: sizeA 120,
			// sizeB 140, sizeC 560 give atan(28) ≈ 87.95°, so about 2° of tilt. At amount 1, sizeA
			// equals sizeB, sizeC/0 is +Infinity, atan gives 90° and the tilt is 0.
			float scale = Math.abs((width - sizeB) - (width - sizeA));
			float rotationDegree = (float) (90f - Math.toDegrees(Math.atan((sizeC / scale))));
			canvas.drawPath(curlPath, backPaint);
			if (mirrored) {
				destRect.set((int) (width - sizeA), 0, (int) width, (int) sizeC);
			} else {
				destRect.set((int) width, 0, (int) (width + sizeA), (int) sizeC);
			}
			// Rotation pivots on the top-centre of destRect; the saved matrix is restored
			// afterwards so later drawing is not rotated.
			Matrix oldMatrix = canvas.getMatrix();
			matrix.reset();
			if (mirrored) {
				matrix.postRotate(rotationDegree, destRect.left + destRect.width() / 2, 0);
			} else {
				matrix.postRotate(-rotationDegree, destRect.left + destRect.width() / 2, 0);
			}
			canvas.setMatrix(matrix);
			int bitmapWidth = backBitmap.getWidth();
			int bitmapHeight = backBitmap.getHeight();
			if (mirrored) {
				srcRect.set(0, 0, bitmapWidth / 2, bitmapHeight);
			} else {
				srcRect.set(bitmapWidth / 2, 0, bitmapWidth, bitmapHeight);
			}
			canvas.drawBitmap(backBitmap, srcRect, destRect, null);
			canvas.setMatrix(oldMatrix);
		} else {
			canvas.drawPath(curlPath, backPaint);
		}
	}

	/**
	 * Draws the still half of the page (right half normally, left half mirrored) from the matching
	 * bitmap half. Ratio up to 0.5 curls the opposite half with a doubled amount; above that the
	 * back is drawn, e.g. ratio 0.75 gives a back amount of 0.5.
	 */
	private void drawFlatPage(Canvas canvas, float width, float height, float ratio) {
		if (mirrored) {
			destRect.set(0, 0, ((int) width) / 2, (int) height);
		} else {
			destRect.set(((int) width) / 2, 0, (int) width, (int) height);
		}
		int bitmapWidth = pageBitmap.getWidth();
		int bitmapHeight = pageBitmap.getHeight();
		if (mirrored) {
			srcRect.set(0, 0, bitmapWidth / 2, bitmapHeight);
		} else {
			srcRect.set(bitmapWidth / 2, 0, bitmapWidth, bitmapHeight);
		}
		canvas.drawBitmap(pageBitmap, srcRect, destRect, null);
		if (ratio <= .5) {
			drawCurlPage(canvas, mirrored ? width / 2 : 0, width / 2, height, ratio * 2, true);
		} else {
			drawCurlBack(canvas, mirrored ? 0 : width / 2, width / 2, height, (ratio - .5f) * 2);
		}
	}

	/**
	 * Only a non-null result replaces the field, so a bitmap already held is never cleared here.
	 */
	private void loadBackBitmap() {
		Bitmap backBitmap = getCurlView().getPageBitmap();
		if (backBitmap != null) {
			this.backBitmap = backBitmap;
		}
	}

	/**
	 * Takes ownership of pageBitmap, which stop recycles; timestamps are set before scheduleNext
	 * so its duration check does not end the animation at once.
	 */
	public void startCurl(Bitmap pageBitmap, boolean mirrored, boolean justFlat) {
		super.start();
		this.pageBitmap = pageBitmap;
		this.mirrored = mirrored;
		this.drawFlat = justFlat;
		startTime = System.currentTimeMillis();
		currentTime = startTime;
		scheduleNext();
	}

	@Override
	public void scheduleNext() {
		super.scheduleNext();
		currentTime = System.currentTimeMillis();
		if (!drawFlat) {
			if (backBitmap == null && currentTime > startTime + 50) {
				loadBackBitmap();
			}
		}
		if (currentTime > startTime + ANIMATION_DURATION) {
			stop();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (pageBitmap != null) {
			pageBitmap.recycle();
			pageBitmap = null;
		}
		if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		}
	}
	
	/**
	 * Turn direction; selects which bitmap half is used and flips every x offset.
	 */
	protected boolean mirrored;
	/**
	 * Millisecond timestamps; their difference over ANIMATION_DURATION is the animation ratio.
	 */
	protected long startTime;
	protected long currentTime;
	protected boolean drawFlat;
	protected Paint edgePaint = new Paint();
	protected Paint backPaint = new Paint();
	protected Paint shadowPaint = new Paint();
	protected Paint fillPaint = new Paint();
	/**
	 * Owned by this renderer between startCurl and stop.
	 */
	protected Bitmap pageBitmap, backBitmap;
	/**
	 * Scratch objects shared by every draw method; each method resets or sets them before use.
	 */
	protected Path curlPath = new Path();
	protected RectF curlBounds = new RectF();
	protected Rect destRect = new Rect();
	protected Rect srcRect = new Rect();
	protected Matrix matrix = new Matrix();
}
