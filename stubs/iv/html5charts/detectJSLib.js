/*
 * Stand-in for the viewer's iv/html5charts/detectJSLib.js, which the report viewer serves. It
 * defines detectJSLib( url, callback ): the chart library script at url is loaded once, and the
 * callback runs when it is there. Callbacks that arrive while the script loads wait in a queue.
 * The state is kept on the window, so including this file again changes nothing.
 */
( function ( )
{
	if ( window.detectJSLib )
	{
		return;
	}
	var scripts = {};

	window.detectJSLib = function ( url, callback )
	{
		var lib = window.actuate && actuate.report && actuate.report.HTML5Chart,
			state = scripts[url],
			script;
		// Already there: run once the current page script has finished
		if ( ( window.jQuery && lib && lib.ClientChart && lib.Highcharts ) || ( state && state.loaded ) )
		{
			setTimeout( callback, 0 );
			return;
		}
		if ( state )
		{
			state.callbacks.push( callback );
			return;
		}
		state = scripts[url] = { loaded : false, callbacks : [ callback ] };
		script = document.createElement( 'script' );
		script.type = 'text/javascript';
		script.onload = script.onreadystatechange = function ( )
		{
			if ( state.loaded || ( this.readyState && this.readyState !== 'loaded' && this.readyState !== 'complete' ) )
			{
				return;
			}
			state.loaded = true;
			script.onload = script.onreadystatechange = null;
			var callbacks = state.callbacks;
			state.callbacks = [];
			for ( var i = 0; i < callbacks.length; i++ )
			{
				callbacks[i]( );
			}
		};
		script.onerror = function ( )
		{
			// Dropped, so that a later call tries again
			delete scripts[url];
			if ( window.console )
			{
				window.console.log( 'detectJSLib: cannot load ' + url );
			}
		};
		script.src = url;
		( document.getElementsByTagName( 'head' )[0] || document.documentElement ).appendChild( script );
	};
}( ) );
