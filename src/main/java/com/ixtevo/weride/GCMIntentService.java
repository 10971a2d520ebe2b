/*
 * Receives cloud push messages and turns each one into notification text chosen by the integer
 * push type in the "t" extra. The text is posted as a system notification that opens MainActivity
 * with the push extras. On registration, a changed device token is stored in Globals and, when a
 * user ID is set, a sync handler is started to send it on. After notifying, chat and request push
 * types also send a local "updatePush" broadcast so listeners in the app can update.
 */
package com.ixtevo.weride;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.activities.MainActivity;
import com.ixtevo.weride.sync.SyncHandlerUpdateDeviceToken;

public class GCMIntentService extends GCMBaseIntentService
{
	private final static String TAG = "GCMIntentService";

	// GCM sender ID
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Push type codes compared with the "t" extra; because they are final fields with literal
	 * values, they can serve as case labels in onMessage's switch.
	 */
	final int AddForumMessage = 1;
	final int AddWallMessage = 2;
	final int AddWallMessageWithImage = 3;
	final int AddWallMessageWithRoute = 4;
	final int AddLike = 5;
	final int AddWallComment = 6;

	/**
	 * Code 101 is one of two types that onMessage rebroadcasts with its own value as updateType.
	 */
	final int SendGroupMessageRequest = 101;
	final int SetGroupAdmin = 102;
	final int UpdateWeSpotActivate = 103;
	final int UpdateWeSpotDeactivate = 104;
	
	final int ShareRouteFriend = 201;
	final int ShareRouteGroup = 202;
	
	/**
	 * Like 101, code 301 is rebroadcast with its own value as updateType.
	 */
	final int FriendRequest = 301;
	
	/**
	 * onMessage treats every value from 401 to 405 as a chat push by range, so these codes must
	 * stay contiguous, and any new code placed inside the range is also rebroadcast as 1001.
	 */
	final int CommandWeSpotActivated = 401;
	final int CommandWeSpotDeactivated = 402;
	final int CommandSendImage = 403;
	final int CommandShareRoute = 404;
	final int CommandSendMessage = 405;
	
	/**
	 * Codes 501, 502 and 100 carry ready-made text in the "msg" extra.
	 */
	final int WeRideMasivePush = 501;
	final int NewWeshopProductsPush = 502;
	
	final int BackOfficePush = 100;
	
	@Override
	protected void onError( Context context, String errorId )
	{
		WRLog.i( TAG, "Received error: " + errorId );
	}

	@Override
	protected void onRegistered( Context ctx, String registrationId )
	{
		WRLog.i( TAG, "Device registered: regId = " + registrationId );
		
		// Only a token that differs from the stored one is saved and sent, so repeated
		// registrations with the same ID trigger no sync.
		if ( !Globals.getDeviceToken().equals( registrationId) )
		{
			Globals.setDeviceToken( registrationId );

			// With an empty user ID the token is only stored locally and the sync is skipped.
			if ( Globals.getUserID().length() > 0 )
			{
				SyncHandlerUpdateDeviceToken handler = new SyncHandlerUpdateDeviceToken( ctx, null );
				handler.start();
			}
		}
	}

	@Override
	protected void onUnregistered( Context ctx, String registrationId )
	{
		WRLog.i( TAG, "Device unregistered");
	}

	@Override
	protected void onMessage( Context context, Intent intent )
	{
		// The push type arrives as a string in the "t" extra; a missing or non-numeric value makes
		// Integer.valueOf throw NumberFormatException, and no notification is shown.
		int pushType = Integer.valueOf( intent.getExtras().getString("t") );

		WRLog.d(TAG, "Nuevo push. Type: " + pushType + ", extras = " + intent.getExtras().toString() );

		// Starts empty so that an unknown type, or any case whose required extras are missing,
		// ends with the fallback text below.
		String message = "";
		
		switch ( pushType )
		{
			case WeRideMasivePush:
			case NewWeshopProductsPush:
			case BackOfficePush:
				// The "msg" extra may be absent; a null here is replaced by the fallback text.
				message = intent.getExtras().getString( "msg" );
				break;
				
			case SendGroupMessageRequest:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( ( senderName != null ) && ( groupName != null ) )
				{
					// Each templated case reads a format string resource and fills it in the order
					// shown, so the resource's placeholders must match that argument order and
					// count.
					String format = context.getResources().getString( R.string.pushPrivateGroupAccessRequest );
					message = String.format(format, senderName, groupName );
				}
			}
				break;
				
			case CommandSendMessage:
				message = intent.getExtras().getString( "msg" );
				break;

			case CommandWeSpotActivated:
				
				final String weSpotActivatedSenderName = intent.getExtras().getString( "sun" );
				
				if ( weSpotActivatedSenderName != null )
				{
					String format = context.getResources().getString( R.string.pushChatWeSpotActivated );
					message = String.format(format, weSpotActivatedSenderName );
				}
				break;
				
			case CommandWeSpotDeactivated:
				
				final String weSpotDeactivatedSenderName = intent.getExtras().getString( "sun" );
				
				if ( weSpotDeactivatedSenderName != null )
				{
					String format = context.getResources().getString( R.string.pushChatWeSpotDeactivated );
					message = String.format(format, weSpotDeactivatedSenderName );
				}
				break;

			case CommandShareRoute:
				final String commandShareRouteSenderName = intent.getExtras().getString( "sun" );
				final String commandShareRouteName = intent.getExtras().getString( "rn" );
				
				if ( ( commandShareRouteSenderName != null ) && ( commandShareRouteName != null ) )
				{
					String format = context.getResources().getString( R.string.pushChatRouteShared );
					message = String.format(format, commandShareRouteSenderName, commandShareRouteName );
				}
				break;

			case CommandSendImage:
				final String commandImageSenderName = intent.getExtras().getString( "sun" );
				
				if ( commandImageSenderName != null )
				{
					String format = context.getResources().getString( R.string.pushChatImageSent );
					message = String.format(format, commandImageSenderName );
				}
				break;

			case ShareRouteFriend:
			{				
				final String senderName = intent.getExtras().getString( "sun" );
				final String routeName = intent.getExtras().getString( "rn" );
				
				if ( ( senderName != null ) && ( routeName != null ) )
				{
					String format = context.getResources().getString( R.string.pushChatRouteShared );
					message = String.format(format, senderName, routeName );
				}
			}
			break;
			
			case ShareRouteGroup:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String routeName = intent.getExtras().getString( "rn" );
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( ( senderName != null ) && ( routeName != null ) )
				{
					// Uses the same template as a route shared with a friend; only the "sun" and
					// "rn" extras go into the text.
					String format = context.getResources().getString( R.string.pushChatRouteShared );
					message = String.format(format, senderName, routeName );
				}
			}
			break;
			
			case FriendRequest:
			{
				
				final String senderName = intent.getExtras().getString( "sun" );
								
				if ( ( senderName != null ) )
				{
					String format = context.getResources().getString( R.string.pushFriendRequest );
					message = String.format(format, senderName );
				}
			}
			break;
			
			case AddForumMessage:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String groupName = intent.getExtras().getString( "gn" );
				final String threadTitle = intent.getExtras().getString( "tt" );
				
				// Only the "gn" and "tt" extras are required here; "sun" is passed to the format
				// as read.
				if ( ( groupName != null ) && ( threadTitle != null ) )
				{
					String format = context.getResources().getString( R.string.pushNewWeForumPost );
					message = String.format(format, senderName, threadTitle, groupName );
				}
			}
			break;
			
			case AddWallMessage:
			{
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( groupName != null )
				{
					String format = context.getResources().getString( R.string.pushTheWallNewPost );
					message = String.format(format, groupName );
				}
			}
			break;
			
			case AddWallMessageWithImage:
			{
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( groupName != null )
				{
					String format = context.getResources().getString( R.string.pushTheWallNewPostWithImage );
					message = String.format(format, groupName );
				}
			}
			break;
			
			case AddWallMessageWithRoute:
			{
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( groupName != null )
				{
					String format = context.getResources().getString( R.string.pushTheWallNewPostWithRoute );
					message = String.format(format, groupName );
				}
			}
			break;
			
			case AddLike:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				// Likes and comments take the post title from the "wpt" extra rather than "tt".
				final String threadTitle = intent.getExtras().getString( "wpt" );
				
				if ( ( senderName != null ) && ( threadTitle != null ) )
				{
					String format = context.getResources().getString( R.string.pushTheWallUserLikesPost );
					message = String.format(format, senderName, threadTitle );
				}
			}
			break;
			
			case AddWallComment:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String threadTitle = intent.getExtras().getString( "wpt" );
				
				if ( ( senderName != null ) && ( threadTitle != null ) )
				{
					String format = context.getResources().getString( R.string.pushTheWallUserCommentedPost );
					message = String.format(format, senderName, threadTitle );
				}
			}
			break;
			
			case SetGroupAdmin:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( ( senderName != null ) && ( groupName != null ) )
				{
					String format = context.getResources().getString( R.string.pushYouAreGroupNewAdmin );
					message = String.format(format, senderName, groupName );
				}
			}
			break;
			
			case UpdateWeSpotActivate:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( ( senderName != null ) && ( groupName != null ) )
				{
					String format = context.getResources().getString( R.string.pushGroupWeSpotActivated );
					message = String.format(format, senderName, groupName );
				}
			}
			break;
			
			case UpdateWeSpotDeactivate:
			{
				final String senderName = intent.getExtras().getString( "sun" );
				final String groupName = intent.getExtras().getString( "gn" );
				
				if ( ( senderName != null ) && ( groupName != null ) )
				{
					String format = context.getResources().getString( R.string.pushGroupWeSpotDeactivated );
					message = String.format(format, senderName, groupName );
				}
			}
			break;
		}

		// For example, a 301 push without "sun" leaves message empty and shows "Unknown message.
		// Type: 301".
		if ( message == null || message.length() == 0 )
		{
			message = "Unknown message. Type: " + pushType;
		}

		// The notification is posted before any broadcast, for every push type that parses,
		// including unknown ones.
		generateNotification( context, message, intent );

		// The badges: chat pushes refresh the unread chats (1001), request pushes the requests.
		if ( pushType >= CommandWeSpotActivated && pushType <= CommandSendMessage )
			sendBroadcast( 1001 );
		else if ( pushType == SendGroupMessageRequest || pushType == FriendRequest )
			sendBroadcast( pushType );
	}

	/**
	 * Builds one notification titled with the weRide string resource; tapping it opens
	 * MainActivity carrying a copy of the push extras.
	 */
	private void generateNotification( final Context context, final String message, final Intent intent )
	{
    	final int iconColor = Color.argb(255, 0, 167, 237);

		// API 21 and later get the monochrome icon variant, while older releases get the full
		// launcher icon.
		final int icon = Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_launcher_mono : R.drawable.ic_launcher;
		final long when = System.currentTimeMillis();
		
		final NotificationManager notificationManager = ( NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		final Intent notificationIntent = new Intent( context, MainActivity.class );
		notificationIntent.putExtras( intent.getExtras() );
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
		// intent to it instead of stacking a new copy.
		notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		
		final String title = context.getString(R.string.weRide );
		// A request code taken from the current time keeps each PendingIntent distinct; with flags
		// 0, reusing a code would return an earlier PendingIntent that still holds its old extras.
		final PendingIntent intentNotification = PendingIntent.getActivity( context, (int)System.currentTimeMillis(), notificationIntent, 0 );
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context );
		
		Notification notification = notificationBuilder
	    		.setContentIntent( intentNotification )
	    		.setSmallIcon( icon )
	    		.setWhen( when )
	    		.setContentTitle( title )
	    		.setColor( iconColor )
	    		.setContentText( message ).build();
		
		// hide the notification after its selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// The fixed ID 0 means each new push replaces the previous notification rather than adding
		// another.
		notificationManager.notify( 0, notification );
	}
	
	/**
	 * Sends the update type through LocalBroadcastManager, so only receivers registered in this
	 * app's process for "updatePush" get it; updateType is 1001 for chat pushes and 101 or 301 for
	 * requests.
	 */
	private void sendBroadcast( final int updateType )
    {
		final Intent intent = new Intent( "updatePush" );		
    	intent.putExtra( "updateType", updateType );
    	
    	LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}
}
