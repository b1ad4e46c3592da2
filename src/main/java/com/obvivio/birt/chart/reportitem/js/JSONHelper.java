package com.obvivio.birt.chart.reportitem.js;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * A helper provides convenient methods for JSON object.
 */
public class JSONHelper
{

	protected static final ILogger logger = Logger.getLogger( "com.obvivio.birt.chart.reportitem/trace" ); //$NON-NLS-1$

	public interface IStringFormatter
	{

		String toString( Object arg );
	}

	/**
	 * org.json writes the returned text verbatim, without quotes or escaping. This lets callers
	 * embed script expressions.
	 */
	public static JSONString jsonString( final String str )
	{
		return new JSONString( ) {

			public String toJSONString( )
			{
				return str;
			}
		};
	}

	/**
	 * Get a copy of JSONObject.
	 * 
	 * @param json
	 * @return
	 */
	public static JSONObject copy( JSONObject json )
	{
		// A null input gives a new empty object.
		if ( json == null )
		{
			return new JSONObject( );
		}

		try
		{
			JSONObject newJson = new JSONObject( );

			for ( Iterator<?> it = json.keys( ); it.hasNext( ); )
			{
				String key = (String) it.next( );
				Object val = copyValue( json.get( key ) );
				newJson.put( key, val );
			}

			return newJson;
		}
		catch ( JSONException e )
		{
			logger.log( e );
			// If copying fails, the original object is returned, so later changes to the result
			// also change the input.
			return json;
		}
	}

	private static Object copyValue( Object val )
	{
		try
		{
			if ( val instanceof JSONObject )
			{
				return copy( (JSONObject) val );
			}
			else if ( val instanceof JSONArray )
			{
				JSONArray newA = new JSONArray( );
				JSONArray oldA = (JSONArray) val;
				for ( int i = 0; i < oldA.length( ); i++ )
				{
					// Nested objects and arrays are copied recursively, while other values are
					// shared. A failed element copy becomes null.
					newA.put( i, copyValue( oldA.get( i ) ) );
				}
				return newA;
			}
			return val;
		}
		catch ( JSONException e )
		{
			logger.log( e );
			return null;
		}
	}

	/**
	 * Finds json object with specified name from given parent json object. If
	 * named object is a JSONArray, return its JSONObject at index 0.
	 * 
	 * @param parent
	 * @param propertyName
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject findJSON( JSONObject parent, String propertyName )
			throws JSONException
	{
		JSONObject json = null;
		if ( parent != null && parent.has( propertyName ) )
		{
			Object obj = parent.get( propertyName );

			if ( obj instanceof JSONObject )
			{
				json = (JSONObject) obj;
			}
			else if ( obj instanceof JSONArray )
			{
				// Only the first element is returned. An empty array or a non-object first element
				// makes getJSONObject throw JSONException.
				json = ( (JSONArray) obj ).getJSONObject( 0 );
			}
		}

		return json;
	}

	/**
	 * Gets a JSONObject with the defined name, create one if not exist
	 * 
	 * @param parent
	 * @param propertyName
	 * @return
	 */
	public static JSONObject createJSON( JSONObject parent, String propertyName )
			throws JSONException
	{
		// parent must not be null when the name is absent, since the new object is put into it.
		JSONObject json = findJSON( parent, propertyName );
		if ( json == null )
		{
			json = new JSONObject( );
			parent.put( propertyName, json );
		}

		return json;
	}

	/**
	 * Gets a JSONArray with the defined name, create one if not exist
	 * 
	 * @param parent
	 * @param propertyName
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray createJSONArray( JSONObject parent,
			String propertyName ) throws JSONException
	{
		JSONArray json = null;
		if ( parent.has( propertyName ) )
		{
			Object obj = parent.get( propertyName );

			if ( obj instanceof JSONArray )
			{
				json = (JSONArray) obj;
			}
			else if ( obj instanceof JSONObject )
			{
				// A single object is wrapped in an array that replaces it in the parent. Values of
				// any other type are replaced by an empty array.
				json = new JSONArray( ).put( obj );
				parent.put( propertyName, json );
			}
		}

		if ( json == null )
		{
			json = new JSONArray( );
			parent.put( propertyName, json );
		}

		return json;
	}

	/**
	 * Puts new name/value pair to a JSONObject only if the name doesn't exist.
	 * 
	 * @param json
	 * @param key
	 * @param value
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject putIfNull( JSONObject json, String key, Object value )
			throws JSONException
	{
		if ( !json.has( key ) )
		{
			return json.put( key, value );
		}
		return json;
	}

	public static void cleanProperty( JSONObject json, String propertyName,
			Object defaultValue ) throws JSONException
	{
		// The property is removed only when its value equals defaultValue by equals().
		if ( json.has( propertyName )
				&& json.get( propertyName ).equals( defaultValue ) )
		{
			json.remove( propertyName );
		}
	}

	/**
	 * Finds out empty JSONObject/JSONArray, and delete them.
	 * 
	 * @param parent
	 * @param key
	 * @throws JSONException
	 */
	private static void cleanEmptyProperty( JSONObject parent, String key )
			throws JSONException
	{
		if ( parent.has( key ) )
		{
			Object obj = parent.get( key );
			if ( obj instanceof JSONArray )
			{
				JSONArray jsonArray = (JSONArray) obj;
				cleanEmptyProperty( jsonArray );

				if ( jsonArray.length( ) == 0 )
				{
					parent.remove( key );
				}
			}
			else if ( obj instanceof JSONObject )
			{
				JSONObject json = (JSONObject) obj;
				cleanEmptyProperty( json );

				// The child is checked after its own children are cleaned, so an object that
				// becomes empty is removed too.
				if ( json.length( ) == 0 )
				{
					parent.remove( key );
				}
			}
		}
	}

	/**
	 * Finds out empty JSONObject/JSONArray, and delete them.
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public static void cleanEmptyProperty( JSONObject json )
			throws JSONException
	{
		if ( json.length( ) > 0 )
		{
			Iterator<String> keys = json.keys( );

			// copy the keys
			List<String> nameArray = new ArrayList<String>( );
			while ( keys.hasNext( ) )
			{
				nameArray.add( keys.next( ) );
			}

			// Only for keys in nameArray
			for ( String name : nameArray )
			{
				cleanEmptyProperty( json, name );
			}
		}
	}

	/**
	 * Finds out empty JSONObject/JSONArray, and delete them.
	 * 
	 * @param jsonArray
	 * @throws JSONException
	 */
	private static void cleanEmptyProperty( JSONArray jsonArray )
			throws JSONException
	{
		// Array elements are never removed, only cleaned inside. An array holding an empty object
		// therefore keeps its length and survives.
		for ( int i = 0; i < jsonArray.length( ); i++ )
		{
			if ( jsonArray.isNull( i ) )
			{
				continue;
			}

			Object child = jsonArray.get( i );
			if ( child instanceof JSONObject )
			{
				cleanEmptyProperty( (JSONObject) child );
			}
			else if ( child instanceof JSONArray )
			{
				cleanEmptyProperty( (JSONArray) child );
			}
		}
	}

	/**
	 * Puts a boolean value to the json object
	 * 
	 * @param json
	 * @param key
	 * @param value
	 * @throws JSONException
	 */
	public static void putBoolean( JSONObject json, String key, boolean value )
			throws JSONException
	{
		// The value is stored as 1 or 0, not as a JSON boolean.
		json.put( key, value ? 1 : 0 );
	}
}
