/*
 * Hosts the sticker playground screen. onCreate builds a PlaygroundController from the launching
 * intent and finishes early if it gives no scene bundle. Otherwise it wires a DragController
 * between the top scene container and the bottom WalletView, so a sticker placed or moved on the
 * scene plays its sound and either animates or resets to its first drawable. The options menu
 * swaps the mute items and exports the scene as colour and black-and-white JPEGs by drawing
 * sticker bitmaps onto background copies. onBackPressed or onDestroy, whichever runs first, cleans
 * the controller up and nulls it, so cleanup runs once.
 */
package com.mileren.android.libraries.gfx.engine.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.mileren.android.libraries.gfx.engine.R;
import com.mileren.android.libraries.gfx.engine.Utils;
import com.mileren.android.libraries.gfx.engine.controllers.DragController;
import com.mileren.android.libraries.gfx.engine.controllers.MenuController;
import com.mileren.android.libraries.gfx.engine.controllers.PlaygroundController;
import com.mileren.android.libraries.gfx.engine.views.StickersView;
import com.mileren.android.libraries.gfx.engine.views.WalletView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Entry point of Stickers module, managing the playground that contains sticker objects.
 * The scene itself is a view placed in the top area of the screen, with a wallet view
 * on the bottom side holding Sticker objects (as StickersView objects). Stickers can be
 * dragged from the wallet onto the scene, where they play their sound and animation.
 */
public class PlaygroundActivity extends ActionBarActivity {

	/**
	 * Created in onCreate and set to null after cleanUp, which is why the lifecycle callbacks
	 * check it before use.
	 */
	PlaygroundController controller = null;
	
	/**
	 * The scene background: tapping it toggles the action bar, and it is handed to the controller
	 * to initialize the scene views.
	 */
	ImageView background = null;
	
	/**
	 * Only exists after onCreateOptionsMenu, so the mute branches of onOptionsItemSelected depend
	 * on the menu having been created first.
	 */
	MenuController menuController;
	
	/**
	 * Holds the scene and wallet views, so addStickerToWallet reaches the wallet through it rather
	 * than through a field of its own.
	 */
	DragController dragController = null;
	
	/**
	 * Prefix of every exported scene file name.
	 */
	public static final String STICKERS_PREFIX = "STICKERS_";
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Log.i(this.getClass().getSimpleName(), "onPause");
		// After back is pressed the controller is already null here, because pause runs after
		// onBackPressed has released it.
		if (controller!=null)
			controller.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i(this.getClass().getSimpleName(), "onDestroy");
		// Leaving by up, or the system destroying the activity, cleans up as back does.
		if (controller!=null) {
			controller.cleanUp();
			controller = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // Keeps the display awake only while this activity's window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        Utils.setImageCache();
		
        controller = new PlaygroundController(this, getIntent());
        // A scene whose files can't be read is not shown.
        if (controller.getSceneBundle() == null) {
        	// Returning skips all view setup, so nothing below runs for a scene that can't be
        	// read.
        	finish();
        	return;
        }
		
		setContentView(R.layout.playground_activity_layout);
		
		Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        actionBar.setNavigationIcon(R.drawable.music_off);
        
        setSupportActionBar(actionBar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.back);
        
		
        background = (ImageView) findViewById(R.id.stickersPlaygroundBackground);
        
        WalletView walletView = (WalletView)findViewById(R.id.bottomContainer);
        
        // Both drop callbacks react identically; exceptions from animation or drawable loading are
        // only printed, so a faulty sticker never aborts the drag handling.
        dragController = new DragController(this, new DragController.IDragController() {
        	@Override
			public void onMovedOnTheScene(StickersView sv) {
        		
        		Log.i("", "(((Sticker onMovedOnTheScene!)))");
        		
        		controller.playSound(sv.getSticker().getSoundFile());
        		
        		try {
            			if (sv.getSticker().gotAnimation()) 
            				sv.startAnimation();
            			else {
            				// reset animation to normal if it happened it was changed before
            				try {
            					// Without an animation the sticker's first drawable is set again,
            					// undoing any frame a previous animation left behind.
            					sv.setImageDrawable(sv.getSticker().getFirstDrawable(false,PlaygroundActivity.this));
							} catch (Exception e) {
								e.printStackTrace();
							}
            			}
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
			}
        	
        	@Override
			public void onStickerAnimationEnd(StickersView sv) {}
			
			@Override
			public void onAddedToScene(StickersView sv) {
				Log.i("", "(((Sticker added to scene successfully!))) --- "+sv.getSticker().getDrawableFile());
				
				controller.playSound(sv.getSticker().getSoundFile());
								
				try {
        			if (sv.getSticker().gotAnimation()) 
        				sv.startAnimation();
        			else {
        				// reset animation to normal if it happened it was changed before
        				try {
        					sv.setImageDrawable(sv.getSticker().getFirstDrawable(false,PlaygroundActivity.this));
						} catch (Exception e) {
							e.printStackTrace();
						}
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
			}
		});
        // Both containers get drag listeners, so a sticker can be dropped on the scene or back
        // into the wallet; touch listeners are added per sticker in addStickerToWallet.
        dragController.setSceneView(findViewById(R.id.topContainer));
        dragController.setWalletView(walletView);
        dragController.ActivateDragListener(findViewById(R.id.topContainer));
        dragController.ActivateDragListener(walletView);
        
        background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.toggleActionBar(getSupportActionBar());
			}
        });
        
        controller.initializeViews(background);
		
		// The scene decides the orientation; the sensor variants still allow either rotation of
		// portrait or landscape.
		setRequestedOrientation(controller.isPortraitScene() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		Log.i(this.getClass().getSimpleName(), "onCreate() completed!");
	}
	
	/**
	 * Adds the newSticker (aka. StickerView object) to the wallet where it can be later dragged and dropped on the scene or 
	 * removed from the wallet.
	 * 
	 * @param sv object to add
	 */
	public void addStickerToWallet(final StickersView sv) {
		
		// A null sticker is logged and ignored instead of being added to the wallet.
		if (sv == null)
			Log.e(this.getClass().getSimpleName(), "addStickerToWallet:: Unable to add sticker to wallet. StickersView is null!"); 
		else {
			dragController.getWalletView().addView(sv);
			dragController.ActivateTouchListener(sv);
		}
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		controller.initializeActionBar(getSupportActionBar());
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_stickers_playground, menu);
		
		menuController = new MenuController(menu);
		// The photo export item starts hidden; the mute-on item starts visible and mute-off
		// hidden.
		menuController.hideItem(R.id.action_menu_photo);
		
		menuController.hideItem(R.id.action_mute_off);
		menuController.showItem(R.id.action_mute_on);
		
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		
		 boolean result = true;
		 
		 int itemId = item.getItemId();
		 // Up simply finishes; onDestroy then releases the controller, but without the slide
		 // transition that back uses.
		 if ( itemId == android.R.id.home )
		 		finish();
	        else if ( itemId == R.id.action_menu_photo )
	        	
		        {Bitmap bmp_color = controller.getSceneBundle().getBackground();
		        Bitmap bmp_bw = controller.getSceneBundle().getBw_background();
	        	
	        	bmp_color = createBitmapScene(bmp_color, true);
	        	saveBitmapScene(bmp_color, "");
	        	
	        	bmp_bw = createBitmapScene(bmp_bw, false);
	        	saveBitmapScene(bmp_bw, "_BW");
		        
		        }
	        else if ( itemId == R.id.action_mute_on )
	        {
	        	// Both mute branches toggle the player the same way; only the swap of the visible
	        	// item differs, so exactly one of the two items shows at a time.
	        	controller.togglePlayer();
	        	controller.toggleActionBar(getSupportActionBar());
	        	
	        	menuController.hideItem(R.id.action_mute_on);
	        	menuController.showItem(R.id.action_mute_off);
	        }
	        else if ( itemId == R.id.action_mute_off )
	        {
	        	controller.togglePlayer();
	        	controller.toggleActionBar(getSupportActionBar());
	        	
	        	menuController.hideItem(R.id.action_mute_off);
	        	menuController.showItem(R.id.action_mute_on);
	        }
	        else
	            result = super.onOptionsItemSelected(item);

	        return result;

	}

	@Override
	public void onBackPressed() {
		Log.d(this.getClass().getSimpleName(), "onBackPressed");
		
		super.onBackPressed();
		
		// The slide animation replaces the default exit transition of the finish triggered by
		// super.onBackPressed.
		overridePendingTransition(R.anim.stickers_slide_in_from_left, R.anim.stickers_slide_out_to_right);
		
		// Pauses, cleans up and nulls the controller, so onPause and onDestroy skip it afterwards.
		controller.onPause();
		controller.cleanUp();
		controller = null;
	}
	
	
	/**
	 * Draws each StickersView in the top container onto a copy of the given background, picking
	 * colour or black-and-white sticker bitmaps; children of other types and stickers without a
	 * bitmap are skipped.
	 */
	private Bitmap createBitmapScene(Bitmap background, boolean is_coloured)
	{
	
		ImageView image = (ImageView) findViewById(R.id.stickersPlaygroundBackground);
		int image_height = image.getHeight();
		int image_width = image.getWidth();
		
		
		// The copy is mutable ARGB_8888 because a Canvas can only draw into a mutable bitmap, and
		// the scene's own bitmap stays untouched.
		Bitmap Bmp = background.copy(Bitmap.Config.ARGB_8888, true);
		FrameLayout frame = (FrameLayout)findViewById(R.id.topContainer);
		int count = frame.getChildCount();
		
		if(count > 0)
		{
			
			Bitmap frameBmp = null;
			
			// This is needed to draw Stickers on the Bitmap.
			Canvas canvas = new Canvas(Bmp);
			
			for(int i = 0 ; i< count; i++)
			{
				if(frame.getChildAt(i) instanceof StickersView)
				{
					StickersView stickersview = (StickersView)frame.getChildAt(i);
					
					
					if(is_coloured)
					{
						frameBmp = stickersview.getSticker().getColorBitmap();
					}
					else
					{
						frameBmp = stickersview.getSticker().getBWBitmap();
					}
					
					if(frameBmp != null)
					{
						// Sticker coordinates are relative to the on-screen background view and
						// are rescaled to the bitmap: x=270 in a 540-pixel-wide view gives 0.5, so
						// the sticker is drawn at 540 in a 1080-wide bitmap. Only its top-left
						// corner is scaled, not its size.
						float rel_x = (float)stickersview.getSticker().getX() / (float)image_width;
						float rel_y = (float)stickersview.getSticker().getY()  / (float)image_height;
						
						canvas.drawBitmap(frameBmp, Bmp.getWidth() * rel_x, Bmp.getHeight() * rel_y, new Paint());
					}
				}
			}
		}
		return Bmp;
	}
	
	/**
	 * Writes the bitmap as a JPEG to the media directory from Utils and shows a toast; any
	 * exception is swallowed, so a failed save shows nothing at all.
	 */
	private void saveBitmapScene(Bitmap Bmp_scene, String suffix)
	{

		try {
			
			File mediaStorageDir = Utils.getOutputMediaFile();
	    
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    	// The file name is STICKERS_ followed by a yyyyMMdd_HHmmss timestamp, the suffix and ".jpg".
	    	File mediaFile = new File(mediaStorageDir.getPath() + File.separator + STICKERS_PREFIX + timeStamp + suffix + ".jpg");
	      
	    if (mediaFile != null) 
	    {
			// The toast follows only a save call that returned without throwing.
			new Utils().saveBitmap(getApplicationContext(), mediaFile, Bmp_scene, true);
		    Toast.makeText(getApplicationContext(), getString(R.string.stickers_saved), Toast.LENGTH_SHORT).show();
	    	}
		    
		} catch (Exception e) {
		} 

	}
	
}
