/*
 * Manages the app's single in-app product through Google Play billing: it reads the product's
 * price, restores an earlier purchase and runs a new purchase. The constructor binds the Play
 * billing service, and once that service connects the price is read into static fields.
 * prepareBilling builds an IabHelper and queries the inventory. startBilling then launches the
 * purchase flow, whose outcome reaches the helper through billingResult. A billingState field
 * blocks a new purchase while a restore or purchase is still pending, and each path that finds the
 * product owned ends in purchased(), which marks the settings as paid and saves them.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.mibevik.billingutil.IabHelper;
import com.mibevik.billingutil.IabResult;
import com.mibevik.billingutil.Inventory;
import com.mibevik.billingutil.Purchase;
import com.mibevik.common.ModalView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * アプリ内在庫処理
 *
 */
@SuppressWarnings("nls")
public class NgtShtBilling {
	/**
	 * Idle means no request is pending, Restore means an inventory query is in flight, and
	 * Purchase means a purchase flow is open; startBilling only launches a purchase from Idle.
	 */
	private static enum BillingState {
		  Idle
		, Restore
		, Purchase
	}
	
	static final String logName = "NgtShtBilling";
	static final String PRODUCT_ID = getProductId();
	/**
	 * The host activity's onActivityResult must pass results to billingResult so the helper can
	 * match them to this request code.
	 */
	static final int BILLING_REQUEST_CODE = 10001;	// for purchase
	static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhGsaOJ722SDllOzS+BvzzUyWGeks/yB2fxkf/BbmRhZid4JHxWYM7wVMgmBE4yGN20I9RKbldZ6sZHapMyfU5ep6QOoQLpdeiCUaHfKkOuabxXTzARQGisZYQTZEWOIuEFJsVTk1ZZOCN9vJhPtMe006Igjnf+tZg9MES2kpr4PuGbLpPijvJpHsl4bLTZskD+Oc6dWVwOzArU/nNED5fe3cGbnKOrV0TDb226KxeuQzf9VlDAYlXVkh4wL8jPoHYIuCpU2seAyws76cCwWtMAy4qsgZTlmJut8TWZKrfwNQCDxT8q1FeMfv3BKGecJslufkn9UJP2zZOm3SjIt4wwIDAQAB";

	/**
	 * These three static fields keep their empty or zero values until the service connects and
	 * getItemPrice finds the product.
	 */
	public static String mPrice = "";                //価格
	public static float mPriceAmount = (float) 0.0;  //価格の数値部分
    public static String mPriceCurrency = "";        //価格の通貨
	static final String getProductId() {
		return	"nightshooting_genuin";
	}

	private Activity mAct;
	private IabHelper mHelper = null;
	private NgtShtSettings settings = NgtShtSettings.getSettings();
	/**
	 * This is set true only inside a successful setup callback; while it is false, startBilling
	 * shows an error and restarts the setup.
	 */
	private boolean isValidBilling = false;
	private BillingState billingState = BillingState.Idle;
	public boolean consumeItem = false;

    private IInAppBillingService mService = null;  // itemList をGooglePlay Storeから受け取るためのサービス

	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			if( mHelper != null ) {
				mHelper = null;
			}
		}
	}

	//購入の事前準備
	public interface ResultCallback {
		void onFinished( final boolean success );
	}
	private ResultCallback prepareCallback = null;
	/**
	 * A new helper is built only when mHelper is null, so a repeated call just replaces the
	 * activity and callback. The callback is invoked after the inventory query; on a setup failure
	 * only a log line is written.
	 */
	public void prepareBilling( Activity act, final ResultCallback callback ) {
		//generate new IabHelper
		mAct = act;
		prepareCallback = callback;
		if( mHelper==null ) {
			isValidBilling = false;
			String base64EncodedPublicKey = PUBLIC_KEY;
			mHelper = new IabHelper( mAct, base64EncodedPublicKey );
			billingState = BillingState.Idle;
			
	        // IN-APP BILLING BEGIN
			// Initialize the SDK
			try {
			 mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d( logName, "セットアップ完了" );
					if( ! result.isSuccess() ) {
						Log.d( logName, "セットアップ失敗" );
					}else if( mHelper != null ) {
						isValidBilling = true;
						Log.d( logName, "セットアップ成功。購入済みアイテムを取得する" );
						// Restore is set before the query so that startBilling reports busy until
						// the inventory listener returns the state to Idle.
						billingState = BillingState.Restore;
						mHelper.queryInventoryAsync( mGotInventoryListener );
					}
				}
				});
			} catch( NullPointerException e ) {
				Log.d( logName, "NullPointer 例外: セットアップ失敗" );
			} catch( Exception e ) {
				Log.d( logName, "例外: セットアップ失敗" );
			}
		}
	}

	/**
	 * @brief コンストラクタ
	 */
	NgtShtBilling(Activity act)
	{
		mAct = act;

		// The intent is pinned to the Play Store package, and the binder reaches mServiceConn once
		// the bind completes.
		Intent serviceIntent = new Intent ("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		act.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       // The price is fetched as soon as the binder arrives, using the activity captured by
	       // the constructor.
	       getItemPrice(mAct);
	   }
	};

	//追加購入のメインルーチン
	public void startBilling( Activity act, final ResultCallback callback ) {
        mAct = act;
        billingCallback = callback;
		if( isValidBilling ) {
			if( billingState != BillingState.Idle ) {
				Log.e( logName, "購入処理Busyで開始できない" );
		   		String msg = mAct.getString( R.string.err_reqpurchase_title );
		   		String title = mAct.getString( R.string.err_purchasebusy_msg );
	   			ModalView.msgDialog( mAct, title, msg );
			} else {
				Log.d( logName, "購入処理を開始" );
				billingState = BillingState.Purchase;
                int req_code = BILLING_REQUEST_CODE;
				mHelper.launchPurchaseFlow( mAct, PRODUCT_ID, "inapp", req_code, mPurchaseFinishedListener, null );
			}
		} else {
			Log.e( logName, "購入システムが動作していない" );
	   		String msg = mAct.getString( R.string.err_reqpurchase_title );
	   		String title = mAct.getString( R.string.err_billingSystemInvalid );
   			ModalView.msgDialog( mAct, title, msg );
			// Dropping the helper makes prepareBilling build a fresh one, so a later startBilling
			// can succeed once the new setup completes; prepareBilling gets a null callback.
			mHelper = null;
			prepareBilling( act, null );
		}
   	}
    
	//バックグランドから戻ってきた時に、購入結果情報がActivityに送られてくるのでそれに対応
	public void billingResult( int requestCode, int resultCode, Intent data ) {
        // The log line is written only when the helper reports that it handled the result.
        if( mHelper != null && mHelper.handleActivityResult( requestCode, resultCode, data ) ) {
			Log.i( logName, String.format("billingResult(%d, %d, ...)", requestCode, resultCode) );
        }
	}

    private ResultCallback billingCallback = null;
	//所有済み情報を受け取る
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
	= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished( IabResult result,	Inventory inventory) {
			Log.d( logName, "購入済みアイテムの取得結果判定 ("+ PRODUCT_ID + ")" );
			//launchPurchaseFlowのアクセス直前でアクセス終了状態にする
			billingState = BillingState.Idle;
			
			// The state is reset to Idle first, so the failure paths below also leave billing free
			// for the next request.
			boolean ac_result;
			if( mHelper == null ) {
				Log.e( logName, "mHelper==nullです" );
				ac_result = false;
			}else if( result.isFailure() ) {
				Log.d( logName, "アイテム復元の取得失敗(" + PRODUCT_ID +") : " + result.getMessage() );
				ac_result = false;
			}else{
				Log.d( logName, "アイテム復元の取得成功" );				
				Purchase premiumPurchase = inventory.getPurchase( PRODUCT_ID );
				if( premiumPurchase != null ) {
					Log.d( logName, "商品を購入済みです。" );
					purchased();
					ac_result = true;
				}else{
					Log.d( logName, "nightshootingを購入していない" );
					ac_result = false;
				}
			}
			if( prepareCallback != null ) {
				// The prepare callback fires at most once per prepareBilling call and is then
				// cleared, so later inventory queries do not re-notify it.
				prepareCallback.onFinished( ac_result );
				prepareCallback = null;
			}
		}
	};

	//購入終了をユーザに知らせる
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
   		@Override
   		public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
        	//billingStateをとりあえずアクセスして良い状態に設定
			billingState = BillingState.Idle;
        	
   			Log.d( logName, "購入完了 result:" + result + ", purchase: " + purchase );
   			boolean ac_result;
   			if( mHelper == null) {
   		   		Log.e( "IAB", "mHelper==null です" );
   		   		String msg = mAct.getString( R.string.err_reqpurchase_title );
   				String str = mAct.getString( R.string.err_failed_purchase ) + "oops! sorry...";
   	   			ModalView.msgDialog( mAct, str, msg );
   				ac_result = false;
   		   	}else{
   		   	   // With response code 7 the purchase is not treated as failed; instead the inventory
   		   	   // is queried again to decide ownership. The callback is moved into a local and the
   		   	   // field cleared, so the shared tail cannot fire it, and the return skips that tail.
   		   	   if  (result.getResponse() == 7) {
   		   		   Log.d( logName, "購入済みアイテムを確認する" );
   		   		   billingState = BillingState.Restore;
   		   		   final ResultCallback ownedCallback = billingCallback;
   		   		   billingCallback = null;
   		   		   mHelper.queryInventoryAsync( new IabHelper.QueryInventoryFinishedListener() {
   		   			   @Override
   		   			   public void onQueryInventoryFinished( IabResult invResult, Inventory inventory ) {
   		   				   billingState = BillingState.Idle;
   		   				   // Ownership requires a live helper, a successful query, a non-null
   		   				   // inventory and an entry for PRODUCT_ID; any miss reports false.
   		   				   boolean owned = mHelper != null && invResult.isSuccess()
   		   						   && inventory != null && inventory.getPurchase( PRODUCT_ID ) != null;
   		   				   if( owned ) {
   		   					   purchased();
   		   				   }
   		   				   if( ownedCallback != null ) {
   		   					   ownedCallback.onFinished( owned );
   		   				   }
   		   			   }
   		   		   });
   		   		   return;
   		   	   } else if ( result.isFailure() ) {
   		   		   String res_str = result.toString(); 
   		   		   Log.d( logName, "購入失敗: " + res_str );
   		   		   String msg = mAct.getString( R.string.err_reqpurchase_title );
   		   		   String str = mAct.getString( R.string.err_failed_purchase );
   		   		   ModalView.msgDialog( mAct, str, msg );
   		   		   ac_result = false;
   		   	   }else{
   		   		   Log.d( logName, "購入成功" );
   		   		   // A successful result still counts only if it is for this product; for example
   		   		   // SKU "nightshooting_genuin" marks the app paid and reports true, while any
   		   		   // other SKU shows an error and reports false.
   		   		   if( purchase.getSku().equals( PRODUCT_ID ) ) {
   		   			   Log.i( logName, "あなたの商品：" + PRODUCT_ID + "を購入しました。" );
   		   			   Log.i( logName, "itemType : " + purchase.getItemType() );
   		   			   Log.i( logName, "package Name : " + purchase.getPackageName() );
   		   			   Log.i( logName, "SKU : " + purchase.getSku() );
   		   			   Log.i( logName, "State : " + purchase.getPurchaseState() );
   		   			   purchased();
   		   			 ac_result = true;
   		   		   }else{
   		   			 //購入不成立
   		   			 Log.e( logName, "購入成功したが、nightshootingではない" + purchase.getSku() );
   		   			 String msg = mAct.getString( R.string.err_reqpurchase_title );
   		   			 String str = mAct.getString( R.string.err_failed_purchase ) + "InvalidItem";
   		   			 ModalView.msgDialog( mAct, str, msg );
   		   			 ac_result = false;
   		   		   }
   		   	   }
   		   	}
   			// Shared tail for the non-7 branches: the caller's callback receives ac_result once
   			// and is cleared.
   			if( billingCallback != null ) {
   			    billingCallback.onFinished( ac_result );
   			    billingCallback = null;
   			}
   		}
	};

	// 購入アイテムを消費した時に呼ばれる（プログラム的に消費するため開発用）
    IabHelper.OnConsumeFinishedListener mConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

        	if( result.isSuccess()) {
        		Log.i( logName, "succeeded consume.");
        	}else{
        		Log.e( logName, "failed consume");
        	}
        }
    };

    // テスト用 or バージョンアップ用 購入品を消費させる
	private boolean debug_consume_flag = false;
	public void consume( Activity act ) {
		debug_consume_flag = true;
	}
    
	// 購入価格の取得
	public void getItemPrice( Activity act ) {
		// SKU(商品ID)リストを作る
		ArrayList<String> skuList = new ArrayList<String> ();
		// The query covers only PRODUCT_ID, so at most that product's details are expected back.
		skuList.add( PRODUCT_ID );

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList( "ITEM_ID_LIST", skuList );

		//SKUリストを渡してアイテム情報を取得する
		Bundle skuDetails;
		try {
			skuDetails = mService.getSkuDetails( 3, act.getPackageName(), "inapp", querySkus) ;

			int response = skuDetails.getInt("RESPONSE_CODE");
			// Only response code 0 is parsed; any other code leaves the price fields unchanged
			// without a log line.
			if( response == 0 ) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList) {
					JSONObject object;
					object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
					// Entries for other product IDs are skipped, so the static price fields change
					// only for the matching one.
					if (sku.equals(PRODUCT_ID)) {
						mPrice = price;
						String amountStr = object.getString("price_amount_micros");
						// The amount arrives in micro-units, so "1990000" becomes 1.99.
						mPriceAmount = Float.parseFloat( amountStr ) / 1000000;
						mPriceCurrency = object.getString("price_currency_code");
						Log.i( logName, "price : " + mPriceAmount + " : " + mPriceCurrency);
					}
				}
			}
		} catch (RemoteException e) {
			Log.e( logName, "RemoteException on getItemPrice");
		} catch (JSONException e) {
			Log.e( logName, "JSONException on getItemPrice");
		}
	}
	
	//アイテムを購入済みにする
	private void purchased() {
		// The paid flag is persisted through mAct, so an activity must have been set by the
		// constructor, prepareBilling or startBilling before this runs.
		settings.paid = true;
		settings.save( mAct );
	}
}
