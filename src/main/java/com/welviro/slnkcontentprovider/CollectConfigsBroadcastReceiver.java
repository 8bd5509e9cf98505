/*
 * On each broadcast, reads up to five string-array resources of key names from the app's own
 * package and passes them to CodecType.collectKeys on a background thread. onReceive calls goAsync
 * so the broadcast stays open after it returns, then queues collectConfigs on a single-thread
 * executor. collectConfigs builds the sets in a fixed order, creates a ChannelEvent, and hands
 * both to CodecType. An absent or unreadable array gives an empty set rather than an error. Its
 * finally block releases the ChannelEvent and finishes the pending result whether collection
 * succeeds or throws.
 */
package com.welviro.slnkcontentprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import common.ChannelEvent;
import common.CodecType;

public class CollectConfigsBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Tasks queued here run one at a time, in submission order, on one background thread, so
	 * onReceive itself never blocks on resource reading or key collection.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();

	private Set<String> getHiddenKeys( Context context )
	{
		Set<String> keys = new HashSet<>();
		// getIdentifier returns 0 when the package has no array by this name; getStringArray(0)
		// then throws, the catch logs it, and the empty set is returned.
		int id = context.getResources().getIdentifier( "hiddenKeys", "array", context.getPackageName() );
		try
		{
			String[] hiddenKeys = context.getResources().getStringArray( id );
			Log.d( "SlnkContentProvider", "getHiddenKeys: hidden key found length : " + hiddenKeys.length );
			if ( hiddenKeys.length > 0 )
			{
				Collections.addAll( keys, hiddenKeys );
			}
		}
		catch ( Exception ex )
		{
			Log.d( "SlnkContentProvider", "getHiddenKeys: No hidden key found " );
		}
		return keys;
	}

	private Set<String> getUserKeys( Context context, String keyType )
	{
		Set<String> keys = new HashSet<>();
		// Same lookup as for hidden keys, but by the given array name, so each of the four
		// user-key types can be missing independently and still yield an empty set.
		int id = context.getResources().getIdentifier( keyType, "array", context.getPackageName() );
		try
		{
			String[] userKeys = context.getResources().getStringArray( id );
			Log.d( "SlnkContentProvider", "getUserKeys: user key found of type : " + keyType + " length : " + userKeys.length );
			if ( userKeys.length > 0 )
			{
				Collections.addAll( keys, userKeys );
			}
		}
		catch ( Exception ex )
		{
			Log.d( "SlnkContentProvider", "getUserKeys: No user key found for : " + keyType );
		}

		return keys;
	}

	private void collectConfigs( Context context, PendingResult pendingResult )
	{
		ChannelEvent channelEvent = null;
		try
		{
			// The list always holds five sets, even when some are empty, at fixed positions: 0
			// hidden keys, then string, boolean, integer and long user keys at 1 to 4.
			ArrayList<Set<String>> data = new ArrayList<>();

			// Hidden keys
			data.add( getHiddenKeys( context ) );

			// User keys
			data.add( getUserKeys( context, "userKeysString" ) );
			data.add( getUserKeys( context, "userKeysBoolean" ) );
			data.add( getUserKeys( context, "userKeysInteger" ) );
			data.add( getUserKeys( context, "userKeysLong" ) );

			// Create Channel Event
			channelEvent = new ChannelEvent( context );

			// Collect the keys
			CodecType.collectKeys( context, channelEvent, data );
		}
		finally
		{
			// channelEvent is still null when a step before its construction, or the constructor
			// itself, threw, so the check avoids releasing an object that was never made.
			if ( channelEvent != null )
			{
				channelEvent.release();
			}

			// Finishes broadcast handling and tells the OS that it may release wakelock
			pendingResult.finish();
		}
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		Log.d( "SlnkContentProvider", "CollectConfigsBroadcastReceiver : onReceive: " + context.getPackageName() );

		// goAsync lets the work continue after onReceive returns; the pending result must be
		// finished exactly once, which collectConfigs does in its finally block.
		final PendingResult pendingResult = goAsync();

		executor.execute( () -> collectConfigs( context, pendingResult ) );
	}
}
