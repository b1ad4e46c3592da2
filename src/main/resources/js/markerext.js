/*
 * Marker symbols of the chart model that the charting library lacks. Each symbol is a closed
 * polygon drawn in the box (x, y, w, h) with move and line commands only, so the VML renderer can
 * draw it too.
 */
(function ( H )
{
	var symbols = H.SVGRenderer.prototype.symbols,
		name;

	/**
	 * Builds a closed path from points given as fractions of the box.
	 */
	function polygon( x, y, w, h, points )
	{
		var path = [ 'M' ],
			i;
		for ( i = 0; i < points.length; i += 2 )
		{
			if ( i === 2 )
			{
				path.push( 'L' );
			}
			path.push( x + w * points[i], y + h * points[i + 1] );
		}
		path.push( 'Z' );
		return path;
	}

	/**
	 * Points on an ellipse centred at ( 0.5, cy ) with radii rx and ry, from angle a0 to a1.
	 */
	function arc( cy, rx, ry, a0, a1, count )
	{
		var points = [],
			i,
			a;
		for ( i = 0; i <= count; i++ )
		{
			a = a0 + ( a1 - a0 ) * i / count;
			points.push( 0.5 + rx * Math.cos( a ), cy + ry * Math.sin( a ) );
		}
		return points;
	}

	/**
	 * A symbol function drawing the given points.
	 */
	function shape( points )
	{
		return function ( x, y, w, h )
		{
			return polygon( x, y, w, h, points );
		};
	}

	/**
	 * Points of a star with the given number of tips.
	 */
	function star( tips, inner )
	{
		var points = [],
			i,
			r,
			a;
		for ( i = 0; i < tips * 2; i++ )
		{
			r = i % 2 ? inner : 0.5;
			a = -Math.PI / 2 + i * Math.PI / tips;
			points.push( 0.5 + r * Math.cos( a ), 0.5 + r * Math.sin( a ) );
		}
		return points;
	}

	var diamonds = [],
		centres = [ 0.5, 0.2, 0.8, 0.5, 0.5, 0.8, 0.2, 0.5 ],
		i;
	// Four small diamonds around the centre, joined into one path
	for ( i = 0; i < centres.length; i += 2 )
	{
		diamonds.push( [ centres[i], centres[i + 1] - 0.2, centres[i] + 0.2, centres[i + 1],
				centres[i], centres[i + 1] + 0.2, centres[i] - 0.2, centres[i + 1] ] );
	}

	var added = {
		'triangle-left' : shape( [ 0, 0.5, 1, 0, 1, 1 ] ),
		'triangle-right' : shape( [ 1, 0.5, 0, 0, 0, 1 ] ),
		// A thin upright cross, filled so that markers without an outline still show
		Crosshair : shape( [ 0.42, 0, 0.58, 0, 0.58, 0.42, 1, 0.42, 1, 0.58, 0.58, 0.58, 0.58, 1,
				0.42, 1, 0.42, 0.58, 0, 0.58, 0, 0.42, 0.42, 0.42 ] ),
		// A diagonal cross
		Cross : shape( [ 0, 0.15, 0.15, 0, 0.5, 0.35, 0.85, 0, 1, 0.15, 0.65, 0.5, 1, 0.85, 0.85, 1,
				0.5, 0.65, 0.15, 1, 0, 0.85, 0.35, 0.5 ] ),
		FourDiamonds : function ( x, y, w, h )
		{
			var path = [],
				j;
			for ( j = 0; j < diamonds.length; j++ )
			{
				path = path.concat( polygon( x, y, w, h, diamonds[j] ) );
			}
			return path;
		},
		Ellipse : shape( arc( 0.5, 0.5, 0.3, 0, 2 * Math.PI, 24 ) ),
		SemiCircle : shape( arc( 0.75, 0.5, 0.5, Math.PI, 2 * Math.PI, 12 ) ),
		Hexagon : shape( [ 0.25, 0.067, 0.75, 0.067, 1, 0.5, 0.75, 0.933, 0.25, 0.933, 0, 0.5 ] ),
		Rectangle : shape( [ 0, 0.25, 1, 0.25, 1, 0.75, 0, 0.75 ] ),
		Star : shape( star( 5, 0.2 ) ),
		Column : shape( [ 0.25, 0, 0.75, 0, 0.75, 1, 0.25, 1 ] )
	};

	for ( name in added )
	{
		symbols[name] = added[name];
		if ( H.VMLRenderer )
		{
			H.VMLRenderer.prototype.symbols[name] = added[name];
		}
	}
}( Highcharts ) );
