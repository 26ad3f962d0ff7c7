package com.mileren.android.libraries.gfx.engine.controllers;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mileren.android.libraries.gfx.engine.models.Sticker;
import com.mileren.android.libraries.gfx.engine.views.StickersView;
import com.mileren.android.libraries.gfx.engine.views.WalletView;

/**
 *
 * {@code DragController} handles touch and drag-and-drop of stickers between
 * the wallet and the scene.
 *
 * In particular, the {@code MyTouchListener} class checks whether the user is
 * touching a transparent part of a sticker by reading the pixel of the sticker's
 * color bitmap at the touched position.
 *
 * Furthermore, the {@link MyDragListener} class checks if the sticker being dropped
 * can be allowed on the scene canvas or not in case the user tries to add more
 * stickers than allowed - See {@link MyDragListener#sceneCanAcceptSticker(Sticker)}.
 *
 */
public class DragController {

	/**
	 * Every touch and drag listener made by this controller shares the fields below, so their
	 * state spans all stickers and targets.
	 */
	private Context context = null;
	private IDragController cb = null;
	private WalletView walletView = null;
	private View sceneView = null;
	/**
	 * Set by ACTION_DRAG_ENTERED to the last view the drag entered. It is cleared once a wallet
	 * drop has been handled, so other listeners getting the same end event do not handle it again.
	 */
	private View last_target = null;
	private boolean transparent = false;
	/**
	 * Counts in-bounds ACTION_DOWN touches on scene stickers. It is reset to 0 when a transparent
	 * touch reorders siblings.
	 */
	private int touchCounter = 0;

	/**
	 * While true, ACTION_MOVE starts no drag. It is set once a drag starts, and on ACTION_DOWN for
	 * a transparent scene touch.
	 */
	private boolean mayDragStarted;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context
	 */
	public DragController(Context context) {

		this.context = context;
		if (context == null) {
			Log.e(this.getClass().getSimpleName(),
					"FATAL ERROR #1! Context is null!");
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context
	 * @param cb
	 *            callback
	 */
	public DragController(Context context, IDragController cb) {
		this.context = context;
		this.cb = cb;
		if (context == null) {
			Log.e(this.getClass().getSimpleName(),
					"FATAL ERROR #2! Context is null!");
		}
	}

	/**
	 * Method called to specify the listener for drag event
	 * 
	 * @param v
	 *            view needed to activate the listener
	 */
	public void ActivateDragListener(View v) {
		if (v == null) {
			Log.e(this.getClass().getSimpleName(),
					"ActivateDragListener: FATAL ERROR! view is null!");
		}
		else {
			v.setOnDragListener(new MyDragListener());
		}
	}

	/**
	 * Method called to specify the listener for touch event
	 * 
	 * @param v
	 *            view needed to activate the listener
	 */
	public void ActivateTouchListener(View v) {
		if (v == null) {
			Log.e(this.getClass().getSimpleName(),
					"ActivateTouchListener: FATAL ERROR! view is null!");
		}
		else {
			v.setOnTouchListener(new MyTouchListener());
		}
	}

	/**
	 * Method called to specify the listener for gesture event
	 * 
	 * @param v
	 *            view needed to activate the listener
	 */
	public void ActivateGestureListener(View v) {
		if (v == null) {
			Log.e(this.getClass().getSimpleName(),
					"ActivateGestureListener: FATAL ERROR! view is null!");
		}
		else {
			Log.i(this.getClass().getSimpleName(),
					"ActivateGestureListener: attached");
		}
	}

	/**
	 * Method called to getting walletView
	 * 
	 * @return walletView
	 */
	public WalletView getWalletView() {
		return walletView;
	}

	/**
	 * Method called to setting walletView
	 */
	public void setWalletView(WalletView wv) {
		this.walletView = wv;
	}

	/**
	 * Method called to setting sceneView
	 * 
	 * @param v
	 *            view
	 */
	public void setSceneView(View v) {
		this.sceneView = v;
	}

	// ___________________________________
	/**
	 * Class implementing touch listener
	 */
	private final class MyTouchListener implements View.OnTouchListener {

		/**
		 * The touch point in the view's own coordinates, later used as the drag shadow's anchor.
		 */
		private float startTouchX, startTouchY;

		/**
		 * Method called to handle touch events
		 */
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {

			// ACTION_UP and unlisted actions return false, so the view's own onTouchEvent still
			// receives them.
			boolean handled = true;

			Log.i(this.getClass().getSimpleName(),
					"DragController::onTouch:: " + motionEvent);
			/**
			 * if it is a touch and move action then DRAG_START
			 */
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				touchActionMove(view);
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				touchActionDown(view, motionEvent);
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				handled = false;
				touchActionUp(view);
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				touchActionCancel();
			}
			else {
				handled = false;
			}

			return handled;
		}

		private void touchActionCancel() {
			Log.i(this.getClass().getSimpleName(),
					"DragController::onTouch::ACTION_CANCEL");

		}

		private void touchActionUp(View view) {
			// the log text is the sticker label, or the view tag otherwise
			mayDragStarted = false;
			String log = "";
			if (view instanceof StickersView) {
				StickersView sv = (StickersView) view;
				log = sv.getSticker().getLabel();
			}
			else {
				log = (String) view.getTag();
			}
			Log.i(this.getClass().getSimpleName(),
					"DragController::onTouch::ACTION_UP --- log=" + log);

			if (view instanceof StickersView) {
				StickersView sv = (StickersView) view;
				sv.setDraggingStatus(false);
			}
		}

		private void touchActionDown(View view, MotionEvent motionEvent) {
			transparent = false;
			String log = "";
			if (view instanceof StickersView) {
				StickersView sv = (StickersView) view;
				log = sv.getSticker().getLabel();
			}
			else {
				log = (String) view.getTag();
			}
			Log.i(this.getClass().getSimpleName(),
					"DragController::onTouch::ACTION_DOWN --- log=" + log);

			// reset
			mayDragStarted = false;

			// The view must be a StickersView. This cast and the ones in touchActionMove have no
			// instanceof guard.
			if (((StickersView) view).isOnScene()) {
				((StickersView) view).stopAnimation();
			}

			startTouchX = motionEvent.getX();
			startTouchY = motionEvent.getY();

			Log.d("PRE ShadowBuilder", " X:" + startTouchX + " Y:" + startTouchY);

			if (((StickersView) view).isOnScene()) {

				// Maps view coordinates to bitmap pixels. For example, a 200x100 view with a
				// 400x200 bitmap touched at (50,25) reads pixel (100,50).
				Bitmap bitmap = ((StickersView) view).getSticker()
						.getColorBitmap();

				/**
				 * TOUCHED POSITION, scaled to the bitmap size
				 */
				float positionX = (startTouchX / view.getWidth())
						* bitmap.getWidth();
				float positionY = (startTouchY / view.getHeight())
						* bitmap.getHeight();

				Log.d(this.getClass().getSimpleName(),
						"DragController:: touchActionDown:: view position: "
								+ String.valueOf(view.getWidth()) + " / "
								+ String.valueOf(view.getHeight()));
				Log.d(this.getClass().getSimpleName(),
						"DragController:: touchActionDown:: touched position: "
								+ String.valueOf(startTouchX) + " / "
								+ String.valueOf(startTouchY));

				if (positionX >= 0 && positionY >= 0
						&& positionX < bitmap.getWidth()
						&& positionY < bitmap.getHeight()) {

					int color = (bitmap.getPixel((int) positionX,
							(int) positionY));
					Log.d("touchActionDown", "getPixel color " + color);

					// a zero alpha channel means the touched pixel is transparent
					transparent = ((color & 0xFF000000) == 0x00000000);

					// A transparent touch brings the first sticker other than this view to the
					// front, so the sticker beneath can be reached. It does not happen on the
					// first counted touch.
					if (transparent & touchCounter > 0) {

						ViewGroup vg = ((ViewGroup) view.getParent());

						for (int i = 0; i < vg.getChildCount(); i++) {

							View v = vg.getChildAt(i);

							if (!v.equals(view) && v instanceof StickersView) {
								vg.bringChildToFront(v);
								touchCounter = 0;
								break;
							}
						}
					}

					touchCounter++;
				}
				else {
					// A touch mapped outside the bitmap counts as transparent, so no drag follows.
					transparent = true;
				}

				// An opaque touch leaves this false, so the first ACTION_MOVE starts a drag. A
				// transparent one blocks dragging for this gesture.
				mayDragStarted = transparent;
			}
		}

		private void touchActionMove(View view) {
			String log = "";
			if (view instanceof StickersView) {
				StickersView sv = (StickersView) view;
				log = sv.getSticker().getLabel();
			}
			else {
				log = (String) view.getTag();
			}
			Log.i(this.getClass().getSimpleName(),
					"DragController::onTouch::ACTION_MOVE --- log=" + log);

			// Only the first ACTION_MOVE of a gesture starts a drag. Later moves are ignored until
			// DOWN or UP reset the flag.
			if (!mayDragStarted) {
				mayDragStarted = true;
				StickersView sv = (StickersView) view;
				// A wallet sticker's anchor becomes its drawable's centre, using integer division:
				// 121x80 gives (60,40). If the drawable lookup throws, the touch point is kept.
				if (!((StickersView) view).isOnScene()) {
					try {
						Drawable img = sv.getSticker().getFirstDrawable(false,
								false, view.getContext());
						startTouchX = img.getIntrinsicWidth() / 2;
						startTouchY = img.getIntrinsicHeight() / 2;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The anchor travels in the ClipData intent. The key names must match the
				// getFloatExtra calls in the ACTION_DROP handling.
				Intent intent = new Intent();
				intent.putExtra("startTouchX", startTouchX);
				intent.putExtra("startTouchY", startTouchY);

				ClipData data = ClipData.newIntent("coordinates", intent);

				View.DragShadowBuilder shadowBuilder = sv
						.getShadowBuilder(startTouchX, startTouchY);
				Log.d("START ShadowBuilder", " X:" + startTouchX + " Y:"
						+ startTouchY);

				// The dragged view is passed as local state. Every handler below reads it back
				// with getLocalState.
				view.startDrag(data, shadowBuilder, view, 0);
				((StickersView) view).setDraggingStatus(true);
			}
		}
	}

	// _______________________________________
	/**
	 * Class implementing drag-drop listener
	 */
	class MyDragListener implements View.OnDragListener {

		/**
		 * Recorded per listener instance at ACTION_DRAG_STARTED.
		 */
		int start_drag_x = 0, start_drag_y = 0;
		long start_drag_time = 0;

		/**
		 * Method called to handle drop events
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:

				dragActionStarted(v, event);

				break;
			case DragEvent.ACTION_DRAG_ENTERED:

				dragActionEntered(v);

				break;
			case DragEvent.ACTION_DRAG_EXITED:

				dragActionExited(v);

				break;
			case DragEvent.ACTION_DRAG_ENDED:
				Log.i(this.getClass().getSimpleName(),
						"onDrag::ACTION_DRAG_ENDED: " + v.getTag() + " "
								+ v.getClass().getSimpleName()
								+ ", last_target=" + last_target);
				// This ends a drag whose last entered target is a wallet as a wallet drop. With no
				// target entered, control falls straight into the location check.
				if (last_target != null) {
					View view = (View) event.getLocalState();
					// the drag ended over the wallet: put the sticker back
					if (last_target instanceof WalletView) {
						handle_drop_on_wallet(last_target, view);
						last_target = null;
					}
					if (view == null) {
						Log.e(this.getClass().getSimpleName(),
								"ACTION_DRAG_ENDED: view is null. Skipping execution");
						break;
					}

				}
				// falls through to the location check
			case DragEvent.ACTION_DRAG_LOCATION:
				Log.i(this.getClass().getSimpleName(),
						"ACTION_DRAG_LOCATION: X=" + event.getX() + " Y="
								+ event.getY());
				/**
				 * Stop listening for touches when the drag is back at the
				 * vertical position where it started
				 */
				int x = (int) event.getX();
				int y = (int) event.getY();
				// The comparison uses truncated ints, so a start of 120.0 and a current 120.7 both
				// give 120 and match. It clears the touch listener of the target view, not the
				// dragged one.
				if (start_drag_y == y) {
					v.setOnTouchListener(null);
					return false;
				}

				break;
			case DragEvent.ACTION_DROP:
				View view = (View) event.getLocalState();
				if (view == null) {
					Log.e(this.getClass().getSimpleName(),
							"ACTION_DROP: view is null. Skipping execution");
					break;
				}
				ViewGroup owner = (ViewGroup) view.getParent();

				Log.i(this.getClass().getSimpleName(),
						"onDrag::ACTION_DROP: tag=" + v.getTag() + " type="
								+ v.getClass().getSimpleName() + " owner="
								+ owner.getClass().getSimpleName()
								+ ", position: " + event.getX() + "x"
								+ event.getY());
				/**
				 * Drop on the scene
				 */
				if (v.getId() == sceneView.getId()) {

					// The dragged view must be a StickersView. Matching is by id, so setSceneView
					// must have been called before any drop.
					final StickersView sv = (StickersView) view;

					sv.setIStickerView(new StickersView.IStickerView() {

						@Override
						public void onStickerAnimationEnd() {

							if (cb != null) {
								cb.onStickerAnimationEnd(sv);
							}

						}
					});

					ClipData data = event.getClipData();
					// Both values default to 0 when missing, which places the sticker's top-left
					// at the drop point.
					float startTouchX = data.getItemAt(0).getIntent()
							.getFloatExtra("startTouchX", 0);
					float startTouchY = data.getItemAt(0).getIntent()
							.getFloatExtra("startTouchY", 0);
					int left = 0, top = 0;
					try {
						// Drop (300,200) with anchor (60,40) gives margins (240,160), so the
						// grabbed point stays under the finger.
						left = (int) (event.getX() - startTouchX);
						top = (int) (event.getY() - startTouchY);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Copies the dragged view's width and height. Only the margins change.
					ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(
							view.getLayoutParams());
					p.setMargins(left, top, 0, 0);
					Log.i(this.getClass().getSimpleName(),
							"*** Drop on the scene: left: " + left + ", top: "
									+ top + ", sv.stickers.getWidth():"
									+ sv.getSticker().getWidth()
									+ ", sv.stickers.getHeight():"
									+ sv.getSticker().getHeight()
									+ ", sv.isOnScene()=" + sv.isOnScene()
									+ ", sv.isInWallet()=" + sv.isInWallet());

					if (sv.isOnScene() && sv.isInWallet()) {
						Log.w(this.getClass().getSimpleName(),
								"*** Drop: WOW: this is an unexpected case, should be investigated!");
					}
					// two flag combinations are supported:
					// just added to the scene, or moved inside the scene
					if (sv.isOnScene()) {
						// A move within the scene re-lays out the same view and shows it again
						// after DRAG_STARTED hid it. Returning here skips the wallet handling and
						// the limit check.
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								p);
						sv.setLayoutParams(lp);
						sv.setVisibility(View.VISIBLE);
						sv.setDraggingStatus(false);
						sv.bringToFront();
						if (cb != null) {
							cb.onMovedOnTheScene(sv);
						}

						return true;
					}
					// A wallet sticker stays in the wallet, disabled and flagged on-scene, while a
					// new StickersView sharing the same Sticker is added to the scene. The limit
					// check below decides whether the wallet entry is enabled again.
					if (sv.isInWallet()) {

						sv.setOnScene();
						sv.setDraggingStatus(true);
						sv.setOnTouchListener(null);

						StickersView new_sv = new StickersView(context);
						new_sv.setSticker(sv.getSticker());
						new_sv.setOnTouchListener(new MyTouchListener());
						new_sv.setImageDrawable(sv.getDrawable());
						if (sv.getAnimationDrawable() != null)
							new_sv.setAnimationDrawable(sv
									.getAnimationDrawable());
						new_sv.setOnScene();

						FrameLayout container = (FrameLayout) v;

						container.addView(new_sv);

						Log.i(this.getClass().getSimpleName(),
								"*** Drop: view added to container "
										+ container.getClass().getSimpleName()
										+ "--- sv size=" + sv.getWidth() + "x"
										+ sv.getHeight());

						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								p);
						// WRAP_CONTENT replaces the copied size so the new view sizes to its
						// drawable. The margins keep its position.
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						new_sv.setLayoutParams(lp);

						view.setVisibility(View.VISIBLE);
						if (cb != null) {
							cb.onAddedToScene(new_sv);
						}
					}

				}
				// Dropping on the wallet
				if (v instanceof WalletView) {
					// Cleared first so the later ACTION_DRAG_ENDED does not repeat this wallet
					// handling.
					last_target = null;
					handle_drop_on_wallet(v, view);

				}
				// Runs for every drop except a move within the scene, and counts the copy just
				// added. With max 3 and three copies on the scene, 3 < 3 is false, so the wallet
				// entry stays disabled and no fourth copy can be dragged.
				if (sceneCanAcceptSticker(((StickersView) view)
						.getSticker())) {
					StickersView droppedSticker = (StickersView) event.getLocalState();
					droppedSticker.setDraggingStatus(false);
					droppedSticker.setOnTouchListener(new MyTouchListener());
					droppedSticker.setInWallet();

				}
				break;
			default:
				break;
			}

			return true;
		}

		private void dragActionExited(View v) {
			Log.i(this.getClass().getSimpleName(),
					"ACTION_DRAG_EXITED: container="
							+ v.getClass().getSimpleName());
		}

		private void dragActionEntered(View v) {
			last_target = v;
			Log.i(this.getClass().getSimpleName(),
					"ACTION_DRAG_ENTERED: container="
							+ v.getClass().getSimpleName());
		}

		private void dragActionStarted(View v, DragEvent event) {
			Log.i(this.getClass().getSimpleName(),
					"onDrag::ACTION_DRAG_STARTED --- tag=" + v.getTag()
							+ ", event=" + event);
			start_drag_x = (int) event.getX();
			start_drag_y = (int) event.getY();
			start_drag_time = System.currentTimeMillis();

			View view = (View) event.getLocalState();
			StickersView sv = (StickersView) view;
			if (sv == null) {
				Log.e(this.getClass().getSimpleName(),
						"ACTION_DRAG_STARTED: view is null. Skipping execution");
				return;
			}
			Log.i(this.getClass().getSimpleName(),
					"ACTION_DRAG_STARTED: isOnScene()=" + sv.isOnScene()
							+ ", isInWallet()=" + sv.isInWallet());
			if (sv.isOnScene()) {
				// it's on scene --> so make it invisible
				view.setVisibility(View.INVISIBLE);

			}
		}

		/**
		 * Counts only direct StickersView children of the scene, matching by drawable file. A max
		 * of 0 or less never accepts.
		 */
		private boolean sceneCanAcceptSticker(final Sticker sticker) {

			// count the scene stickers sharing this sticker's drawable

			int count = 0;
			for (int i = 0; i < ((ViewGroup) sceneView).getChildCount(); i++) {
				if (((ViewGroup) sceneView).getChildAt(i) instanceof StickersView) {
					StickersView sv = (StickersView) ((ViewGroup) sceneView)
							.getChildAt(i);
					if (sv.getSticker().getDrawableFile()
							.equals(sticker.getDrawableFile())) {
						count++;
					}
				}
			}
			Log.v(this.getClass().getSimpleName(), "sceneCanAcceptSticker: '"
					+ sticker.getLabel() + "' count=" + count + ", max="
					+ sticker.getMax());
			return count < sticker.getMax();
		}

		/**
		 * Handle a drop inside a wallet view
		 * 
		 * @param v
		 *            the wallet view
		 * @param dropped_view
		 *            the dropped object (StickersView)
		 */
		private void handle_drop_on_wallet(View v, View dropped_view) {
			// A scene sticker is removed from its parent. The wallet entry with the same drawable
			// file is then re-enabled and marked in-wallet.
			if (v == null) {
				Log.e(this.getClass().getSimpleName(),
						"handle_drop_on_wallet: FATAL ERROR! v is null!");
				return;
			}
			if (dropped_view == null) {
				Log.e(this.getClass().getSimpleName(),
						"handle_drop_on_wallet: FATAL ERROR! view is null!");
				return;
			}

			ViewGroup owner = (ViewGroup) dropped_view.getParent();

			StickersView draggedSv = (StickersView) dropped_view;
			Log.i(this.getClass().getSimpleName(),
					"*** Drop on the list --- isOnScene="
							+ draggedSv.isOnScene() + ", isInWallet="
							+ draggedSv.isInWallet());

			// a sticker dragged from the scene is removed from it
			if (draggedSv.isOnScene()) {
				owner.removeView(dropped_view);
			}
			if (draggedSv.isInWallet()) {
				draggedSv.setDraggingStatus(false);
			}
			StickersView sv = null;

			ViewGroup container = (ViewGroup) v;
			// iterate the container holding the stickers (we need to find the
			// sv which owns the StickersView passed to the event)
			for (int i = 0; i < container.getChildCount(); i++) {
				if (container.getChildAt(i) instanceof StickersView) {
					sv = (StickersView) container.getChildAt(i);
					if (sv.getSticker()
							.getDrawableFile()
							.equals(((StickersView) dropped_view).getSticker()
									.getDrawableFile())) {
						break;
					}
					// Reset so that a non-matching child is not taken as the match once the loop
					// ends.
					sv = null;
				}
			}

			if (sv == null) {
				Log.e(this.getClass().getSimpleName(),
						"*** Drop not complete! Unable to found view...");
			}
			else {
				sv.setDraggingStatus(false);
				sv.setOnTouchListener(new MyTouchListener());
				sv.setInWallet();

				Log.i(this.getClass().getSimpleName(), "*** Drop completed.");
			}
		}
	}

	// ___________________________________
	/**
	 * 
	 * The callback class of the drag controller
	 * 
	 */
	public interface IDragController {
		/**
		 * ON ANIMATION END
		 */
		void onStickerAnimationEnd(StickersView s);

		/**
		 * ON MOVED ON THE SCENE
		 */
		void onMovedOnTheScene(StickersView s);

		/**
		 * ON ADDED TO SCENE
		 */
		void onAddedToScene(StickersView s);
	};

}
