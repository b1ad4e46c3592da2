/*
 * Client library of the HTML5 chart: builds the chart from the generated options and settings, and
 * holds the formatters, the popup menu, the message box and the series types that the generated
 * scripts call. It runs after jQuery, the charting library, its extension and markerext.js.
 */
(function ( win, H, $ )
{
	var doc = win.document,
		each = H.each,
		extend = H.extend,
		merge = H.merge,
		pick = H.pick,
		seriesTypes = H.seriesTypes,
		plotOptions = H.getOptions( ).plotOptions,
		SVG_NS = 'http://www.w3.org/2000/svg',
		DAY = 864e5,
		actuate = win.actuate = win.actuate || {};

	actuate.report = actuate.report || {};
	actuate.report.Chart = actuate.report.Chart || {};
	var ns = actuate.report.HTML5Chart = actuate.report.HTML5Chart || {};
	ns.Highcharts = H;

	// Menu styles the generated menu scripts read whether or not the chart defines them
	each( [ 'menuStyles', 'menuItemStyles', 'mouseOverStyles', 'mouseOutStyles' ], function ( n )
	{
		if ( win[n] === undefined )
		{
			win[n] = '';
		}
	} );

	/**
	 * Returns the function a script string stands for; other values are returned as they are.
	 */
	function toFunction( value )
	{
		return typeof value === 'string' && /^\s*function\b/.test( value )
				? new Function( 'return ' + value )( ) : value;
	}

	var functionKeys = { formatter : 1, labelFormatter : 1, valueLabelFormatter : 1 };

	/**
	 * Turns function strings of formatters and event handlers back into functions, as the
	 * options carry them in JSON mode.
	 */
	function revive( obj, isEvents )
	{
		var key,
			value;
		for ( key in obj )
		{
			value = obj[key];
			if ( typeof value === 'string' )
			{
				if ( isEvents || functionKeys[key] )
				{
					obj[key] = toFunction( value );
				}
			}
			else if ( value && typeof value === 'object' )
			{
				revive( value, key === 'events' );
			}
		}
		return obj;
	}

	// ------------------------------------------------------------------
	// Language and date formats
	// ------------------------------------------------------------------

	var setOptions = H.setOptions;
	/**
	 * Week days come indexed from 1 (Sunday) with an empty first entry; the library reads them
	 * from 0.
	 */
	H.setOptions = function ( options )
	{
		var lang = options && options.lang;
		if ( lang && lang.weekdays && lang.weekdays.length === 8 )
		{
			lang.weekdays = lang.weekdays.slice( 1 );
		}
		return setOptions.apply( this, arguments );
	};

	function getLang( )
	{
		return H.getOptions( ).lang;
	}

	/**
	 * The week of the year or of the month holding the time, by the first day of the week and
	 * the minimal days in the first week of the language options.
	 */
	function getWeek( time, inYear )
	{
		var lang = getLang( ),
			first = lang.firstDayOfWeek || 1,
			minDays = lang.minDaysInFirstWeek || 1,
			date = new Date( time ),
			year = date.getUTCFullYear( ),
			start = inYear ? Date.UTC( year, 0, 1 ) : Date.UTC( year, date.getUTCMonth( ), 1 ),
			offset = ( new Date( start ).getUTCDay( ) + 8 - first ) % 7,
			week = Math.floor( ( Math.floor( ( time - start ) / DAY ) + offset ) / 7 )
					+ ( 7 - offset >= minDays ? 1 : 0 ),
			next;
		if ( inYear )
		{
			if ( week === 0 )
			{
				return getWeek( start - 1, true );
			}
			// The last days may belong to the first week of the next year
			next = Date.UTC( year + 1, 0, 1 );
			offset = ( new Date( next ).getUTCDay( ) + 8 - first ) % 7;
			if ( 7 - offset >= minDays && time >= next - offset * DAY )
			{
				return 1;
			}
		}
		return week;
	}

	H.dateFormats = {
		G : function ( time )
		{
			var eras = getLang( ).eras || [ 'BC', 'AD' ];
			return eras[new Date( time ).getUTCFullYear( ) > 0 ? 1 : 0];
		},
		W : function ( time )
		{
			return getWeek( time, false );
		},
		w : function ( time )
		{
			return getWeek( time, true );
		},
		Q : function ( time )
		{
			var quarter = Math.floor( new Date( time ).getUTCMonth( ) / 3 ),
				quarters = getLang( ).quarters;
			return quarters ? quarters[quarter] : 'Q' + ( quarter + 1 );
		},
		D : function ( time )
		{
			return Math.floor( ( time - Date.UTC( new Date( time ).getUTCFullYear( ), 0, 1 ) ) / DAY ) + 1;
		},
		z : function ( )
		{
			return getLang( ).zone || '';
		}
	};

	// ------------------------------------------------------------------
	// Text size where the browser cannot measure (server-side rendering)
	// ------------------------------------------------------------------

	/**
	 * Estimates the box of a text element from its font size and the length of its lines.
	 */
	function estimateTextBox( wrapper )
	{
		var element = wrapper.element,
			styles = wrapper.styles || {},
			fontSize = String( styles.fontSize || ( element.style && element.style.fontSize ) || '12px' ),
			size = parseFloat( fontSize ) * ( /pt$/.test( fontSize ) ? 4 / 3 : 1 ),
			lineHeight = size < 24 ? size + 4 : Math.round( size * 1.2 ),
			lines = [ 0 ],
			nodes = element.childNodes,
			i,
			width = 0,
			anchor = element.getAttribute( 'text-anchor' );

		function count( node )
		{
			var j;
			if ( node.nodeType === 3 )
			{
				lines[lines.length - 1] += node.nodeValue.length;
			}
			for ( j = 0; j < node.childNodes.length; j++ )
			{
				count( node.childNodes[j] );
			}
		}

		for ( i = 0; i < nodes.length; i++ )
		{
			// A span with a line offset starts a new line
			if ( i > 0 && nodes[i].nodeType === 1 && nodes[i].getAttribute( 'dy' ) )
			{
				lines.push( 0 );
			}
			count( nodes[i] );
		}
		for ( i = 0; i < lines.length; i++ )
		{
			width = Math.max( width, lines[i] * size * ( /bold/.test( styles.fontWeight ) ? 0.6 : 0.55 ) );
		}
		return {
			x : ( parseFloat( element.getAttribute( 'x' ) ) || 0 )
					- ( anchor === 'middle' ? width / 2 : anchor === 'end' ? width : 0 ),
			y : ( parseFloat( element.getAttribute( 'y' ) ) || 0 ) - Math.round( lineHeight * 0.8 ),
			width : width,
			height : lines.length * lineHeight
		};
	}

	var getBBox = H.SVGElement.prototype.getBBox;
	/**
	 * Gives SVG elements without a bounding box method an estimate, so that the chart can lay
	 * out. Elements that can measure themselves are left alone.
	 */
	H.SVGElement.prototype.getBBox = function ( )
	{
		var wrapper = this,
			element = wrapper.element;
		if ( !element.getBBox && element.namespaceURI === SVG_NS )
		{
			element.getBBox = function ( )
			{
				if ( element.nodeName === 'text' )
				{
					return estimateTextBox( wrapper );
				}
				return {
					x : 0,
					y : 0,
					width : parseFloat( element.getAttribute( 'width' ) ) || 0,
					height : parseFloat( element.getAttribute( 'height' ) ) || 0
				};
			};
		}
		return getBBox.call( wrapper );
	};

	// ------------------------------------------------------------------
	// Gantt series: time ranges per task on the category axis
	// ------------------------------------------------------------------

	plotOptions.gantt = merge( plotOptions.columnrange, {
		taskLabels : merge( plotOptions.columnrange.dataLabels, {
			enabled : false,
			inside : true,
			align : 'center',
			verticalAlign : 'middle',
			formatter : function ( )
			{
				return this.task;
			}
		} ),
		tooltip : {
			pointFormat : '<span style="color:{series.color}">{series.name}</span>: <b>{point.low:%b %e, %Y}</b> - <b>{point.high:%b %e, %Y}</b><br/>'
		}
	} );

	seriesTypes.gantt = H.extendClass( seriesTypes.columnrange, {
		type : 'gantt',
		pointClass : H.extendClass( H.Point, {
			/**
			 * Label formatters read the start, the end and the task of the point.
			 */
			getLabelConfig : function ( )
			{
				return extend( H.Point.prototype.getLabelConfig.call( this ), {
					low : this.low,
					high : this.high,
					task : this.task
				} );
			}
		} ),

		/**
		 * Draws the value labels at the end of the bars, then the task labels on the bars.
		 */
		drawDataLabels : function ( )
		{
			var series = this,
				options = series.options,
				dataLabels = options.dataLabels,
				group = series.dataLabelsGroup,
				draw = H.Series.prototype.drawDataLabels;
			draw.call( series );
			if ( options.taskLabels && options.taskLabels.enabled )
			{
				each( series.points, function ( point )
				{
					point.valueLabel = point.dataLabel;
					point.dataLabel = point.taskLabel;
				} );
				group = series.dataLabelsGroup;
				series.dataLabelsGroup = series.taskLabelsGroup;
				options.dataLabels = options.taskLabels;
				draw.call( series );
				options.dataLabels = dataLabels;
				series.taskLabelsGroup = series.dataLabelsGroup;
				series.dataLabelsGroup = group;
				each( series.points, function ( point )
				{
					point.taskLabel = point.dataLabel;
					point.dataLabel = point.valueLabel;
				} );
			}
		},

		setVisible : function ( )
		{
			seriesTypes.columnrange.prototype.setVisible.apply( this, arguments );
			if ( this.taskLabelsGroup )
			{
				this.taskLabelsGroup[this.visible ? 'show' : 'hide']( );
			}
		}
	} );

	// ------------------------------------------------------------------
	// The chart
	// ------------------------------------------------------------------

	var glassTypes = { column : 1, columnrange : 1, gantt : 1, pie : 1, bubble : 1, candlestick : 1 };

	/**
	 * A glass look for a plain color: a light stripe across the shape.
	 */
	function glass( color, inverted )
	{
		if ( typeof color !== 'string' )
		{
			return color;
		}
		return {
			linearGradient : inverted ? { x1 : 0, y1 : 0, x2 : 0, y2 : 1 } : { x1 : 0, y1 : 0, x2 : 1, y2 : 0 },
			stops : [ [ 0, color ], [ 0.4, H.Color( color ).brighten( 0.35 ).get( ) ], [ 1, color ] ]
		};
	}

	/**
	 * Creates the chart at once from the options and the settings.
	 * 
	 * @param options
	 *            the chart options
	 * @param settings
	 *            animation (absent when rendered on the server), glassStyle, clientScript,
	 *            themeScript, callback, dataModel and dataArray
	 */
	function ClientChart( options, settings )
	{
		var self = this,
			callback;
		settings = settings || {};
		self.settings = settings;
		self.dataModel = settings.dataModel;
		self.dataArray = settings.dataArray;
		self.isDrilled = false;
		self._scripts = [ toScript( settings.themeScript ), toScript( settings.clientScript ) ];
		callback = toFunction( settings.callback );

		revive( options );
		self.fireScript( 'beforeGeneration', [ options, settings ] );
		self.prepare( options );
		self.fireScript( 'beforeRendering', [ options ] );
		self._chart = new H.Chart( options, function ( chart )
		{
			var legend = chart.legend,
				dash = chart.options.legend.borderLineStyle;
			self._chart = chart;
			if ( callback )
			{
				callback.call( chart, chart );
			}
			if ( dash && legend && legend.box )
			{
				legend.box.attr( { dashstyle : dash } );
			}
			self.fireScript( 'afterRendering', [ chart, self ] );
		} );
	}

	/**
	 * The theme or client script object, with its function strings revived.
	 */
	function toScript( script )
	{
		var key;
		for ( key in script )
		{
			script[key] = toFunction( script[key] );
		}
		return script;
	}

	/**
	 * Wraps an event handler so that point events carry the point and every event carries its
	 * position in the chart where the library leaves them out.
	 */
	function wrapHandler( clientChart, handler )
	{
		return function ( e )
		{
			var context = this,
				chart = clientChart._chart,
				inverted,
				position;
			if ( e && typeof e === 'object' && chart )
			{
				if ( context instanceof H.Point && !e.point )
				{
					e.point = context;
				}
				if ( e.chartX === undefined )
				{
					inverted = chart.inverted;
					if ( e.browserEvent || e.pageX !== undefined )
					{
						position = chart.pointer.normalize( e.browserEvent || e );
						e.chartX = position.chartX;
						e.chartY = position.chartY;
					}
					else if ( context.tooltipPos )
					{
						e.chartX = chart.plotLeft + context.tooltipPos[0];
						e.chartY = chart.plotTop + context.tooltipPos[1];
					}
					else if ( context.plotX !== undefined )
					{
						e.chartX = chart.plotLeft + ( inverted ? chart.plotWidth - context.plotY : context.plotX );
						e.chartY = chart.plotTop + ( inverted ? chart.plotHeight - context.plotX : context.plotY );
					}
				}
			}
			return handler.apply( this, arguments );
		};
	}

	function wrapEvents( clientChart, events )
	{
		var key;
		for ( key in events )
		{
			if ( typeof events[key] === 'function' )
			{
				events[key] = wrapHandler( clientChart, events[key] );
			}
		}
	}

	ClientChart.prototype = {

		/**
		 * Returns the chart of the charting library.
		 */
		getCore : function ( )
		{
			return this._chart;
		},

		/**
		 * Calls the hook of the theme script, then that of the client script, as methods of
		 * their script objects.
		 */
		fireScript : function ( hook, args )
		{
			each( this._scripts, function ( script )
			{
				if ( script && typeof script[hook] === 'function' )
				{
					script[hook].apply( script, args );
				}
			} );
		},

		/**
		 * Adapts the generated options to the charting library before the chart is built.
		 */
		prepare : function ( options )
		{
			var self = this,
				chartOptions = options.chart = options.chart || {},
				seriesOptions = options.plotOptions = options.plotOptions || {},
				isGlass = this.settings.glassStyle,
				colors = options.colors || H.getOptions( ).colors,
				colorIndex = 0;

			// Rendered on the server: the drawing must be complete when the script returns
			if ( !this.settings.animation )
			{
				chartOptions.animation = false;
				( seriesOptions.series = seriesOptions.series || {} ).animation = false;
			}

			each( H.splat( options.xAxis || [] ).concat( H.splat( options.yAxis || [] ) ), function ( axis )
			{
				self.fireScript( 'beforeDrawAxis', [ axis, options ] );
				each( ( axis.plotLines || [] ).concat( axis.plotBands || [] ), function ( item )
				{
					wrapEvents( self, item.events );
				} );
			} );

			each( options.series || [], function ( series )
			{
				var type = series.type || chartOptions.type || 'line',
					data = series.data || [],
					i,
					point;
				self.fireScript( 'beforeDrawSeries', [ series, options ] );
				wrapEvents( self, series.events );
				wrapEvents( self, series.point && series.point.events );

				if ( isGlass && type !== 'pie' && !series.color && !series.colorByPoint )
				{
					series.color = colors[colorIndex++ % colors.length];
				}
				for ( i = 0; i < data.length; i++ )
				{
					point = data[i];
					// The range of a difference point comes high value first
					if ( ( type === 'arearange' || type === 'areasplinerange' ) && point && point.length > 1 )
					{
						point.push( point.splice( point.length - 2, 1 )[0] );
					}
					else if ( point && typeof point === 'object' && !( point instanceof Array ) )
					{
						self.fireScript( 'beforeDrawDataPoint', [ point, series, options ] );
						if ( point.negativeColor && point.y < 0 )
						{
							point.color = point.negativeColor;
						}
						if ( isGlass && glassTypes[type] && point.color )
						{
							point.color = glass( point.color, chartOptions.inverted );
						}
					}
				}
				if ( isGlass && glassTypes[type] )
				{
					if ( series.color )
					{
						series.color = glass( series.color, chartOptions.inverted );
					}
					if ( type === 'pie' )
					{
						series.colors = H.map( colors, function ( color )
						{
							return glass( color );
						} );
					}
				}
			} );
		}
	};

	/**
	 * Formats a number by the fields of a decimal pattern: minimal integer digits, forced and
	 * optional fraction digits, the decimal point, the grouping separator and the prefix.
	 */
	ClientChart.numberFormat = function ( value, format )
	{
		if ( value === null || value === undefined || isNaN( value ) )
		{
			return '';
		}
		format = format || {};
		var force = format.decPointForce || 0,
			parts = Math.abs( value ).toFixed( Math.min( 20, force + ( format.decPointOption || 0 ) ) ).split( '.' ),
			integer = parts[0],
			fraction = parts[1] || '',
			separator = ( format.thousandsSep || '' ).replace( /\\(.)/g, '$1' ),
			text;
		while ( fraction.length > force && fraction.charAt( fraction.length - 1 ) === '0' )
		{
			fraction = fraction.substring( 0, fraction.length - 1 );
		}
		while ( integer.length < ( format.decZeroPrefix || 0 ) )
		{
			integer = '0' + integer;
		}
		if ( separator )
		{
			integer = integer.replace( /\B(?=(\d{3})+(?!\d))/g, separator );
		}
		text = integer + ( fraction ? ( format.decimalPoint || '.' ) + fraction : '' );
		return ( value < 0 && /[1-9]/.test( text ) ? '-' : '' ) + ( format.prefix || '' ) + text;
	};

	/**
	 * The closest fraction to the value whose denominator does not exceed maxDenominator, by
	 * continued fractions.
	 */
	function approximate( value, maxDenominator )
	{
		var x = Math.abs( value ),
			rest = x,
			h0 = 0,
			h1 = 1,
			k0 = 1,
			k1 = 0,
			a,
			h,
			k,
			i;
		for ( i = 0; i < 64; i++ )
		{
			a = Math.floor( rest );
			h = a * h1 + h0;
			k = a * k1 + k0;
			if ( k > maxDenominator )
			{
				break;
			}
			h0 = h1;
			h1 = h;
			k0 = k1;
			k1 = k;
			if ( rest === a || Math.abs( x - h1 / k1 ) < 1e-10 * Math.max( 1, x ) )
			{
				break;
			}
			rest = 1 / ( rest - a );
		}
		return [ value < 0 ? -h1 : h1, k1 ];
	}

	function fractionString( fraction, delimiter )
	{
		return fraction[1] === 1 ? String( fraction[0] ) : ( fraction[0] < 0 ? '-' : '' )
				+ Math.abs( fraction[0] ) + delimiter + fraction[1];
	}

	/**
	 * Writes the value as an exact fraction, such as 3/4.
	 */
	ClientChart.preciseFractionFormat = function ( value, delimiter )
	{
		return value === null || value === undefined || isNaN( value ) ? ''
				: fractionString( approximate( value, 1e9 ), delimiter );
	};

	/**
	 * Writes the value as a fraction with the given numerator where the value allows it.
	 */
	ClientChart.fractionWithNumeratorFormat = function ( value, delimiter, numerator )
	{
		if ( value === null || value === undefined || isNaN( value ) )
		{
			return '';
		}
		if ( value === 0 )
		{
			return '0';
		}
		if ( Math.abs( Math.round( value ) ) + 1 > Math.abs( numerator ) )
		{
			return ClientChart.preciseFractionFormat( value, delimiter );
		}
		return fractionString( [ numerator, Math.round( numerator / value ) ], delimiter );
	};

	/**
	 * Writes the value as the closest fraction whose denominator has at most maxDigits digits.
	 */
	ClientChart.fractionWithMaxDigitsFormat = function ( value, delimiter, maxDigits )
	{
		return value === null || value === undefined || isNaN( value ) ? ''
				: fractionString( approximate( value, Math.max( 1, Math.pow( 10, maxDigits ) - 1 ) ), delimiter );
	};

	/**
	 * Formats a string by a pattern: '@' takes a character or a space, '&' a character or
	 * nothing, '<' and '>' turn the text to lower or upper case and '!' fills from the left.
	 */
	ClientChart.stringFormat = function ( value, pattern )
	{
		if ( value === null || value === undefined )
		{
			return '';
		}
		var text = String( value ),
			leftToRight = pattern.indexOf( '!' ) >= 0,
			holders = pattern.replace( /[!<>]/g, '' ),
			out = '',
			j = leftToRight ? 0 : text.length - 1,
			i,
			c;
		if ( pattern.indexOf( '<' ) >= 0 )
		{
			text = text.toLowerCase( );
		}
		else if ( pattern.indexOf( '>' ) >= 0 )
		{
			text = text.toUpperCase( );
		}
		if ( !/[@&]/.test( holders ) )
		{
			return holders || text;
		}
		for ( i = 0; i < holders.length; i++ )
		{
			c = holders.charAt( leftToRight ? i : holders.length - 1 - i );
			if ( c === '@' || c === '&' )
			{
				c = j >= 0 && j < text.length ? text.charAt( leftToRight ? j++ : j-- ) : c === '@' ? ' ' : '';
			}
			out = leftToRight ? out + c : c + out;
		}
		// Characters left over stay on their side
		return leftToRight ? out + text.substring( j ) : text.substring( 0, j + 1 ) + out;
	};

	/**
	 * The raw value behind a point or a series, passed to the invoke scripts as category or
	 * legend item data: the category of an axis chart point, the unformatted name of other points
	 * and of series, or null for anything else.
	 */
	ClientChart.getUnformattedName = function ( context, isDataPoint, isAxisChart )
	{
		var options;
		if ( context instanceof H.Point )
		{
			if ( isDataPoint && isAxisChart )
			{
				return pick( context.category, context.name, context.x );
			}
			return pick( context.unFormattedName, context.name );
		}
		if ( context instanceof H.Series )
		{
			options = context.options;
			return pick( options.unFormattedName, context.name );
		}
		return null;
	};

	/**
	 * The tooltip text of a point: none for series without tooltips, the point's own tooltip,
	 * the custom point format of the tooltip options, or the default text.
	 */
	ClientChart.getCustomTooltip = function ( context, categoryData, valueData, tooltip )
	{
		var point = context.point,
			series = context.series || point && point.series,
			options = tooltip.options,
			format = options.customPointFormat,
			valueFormatter = series && series.options.dataLabels && series.options.dataLabels.valueLabelFormatter,
			xAxis = series && series.xAxis,
			category = point && point.category,
			pointFormat,
			date = ':%b %e, %Y}';
		if ( series && series.options.enableTooltip === false )
		{
			return false;
		}
		if ( point && point.customTooltip !== undefined && point.customTooltip !== null )
		{
			return String( point.customTooltip );
		}
		// Date-time categories come as numbers; show them as the axis labels do
		if ( typeof category === 'number' && xAxis && xAxis.categories && xAxis.options.labels.formatter )
		{
			category = context.key = xAxis.options.labels.formatter.call( { value : category, axis : xAxis } );
		}
		if ( format && point )
		{
			if ( series.yAxis && series.yAxis.isDatetimeAxis )
			{
				format = format.replace( /\{point\.(y|low|high|open|close)\}/g, '{point.$1' + date );
			}
			if ( series.xAxis && series.xAxis.isDatetimeAxis )
			{
				format = format.replace( /\{point\.x\}/g, '{point.x' + date );
			}
			return H.format( format, {
				point : extend( extend( {}, point ), { x : pick( category, point.name, point.x ) } ),
				series : series
			} );
		}
		if ( typeof valueFormatter === 'function' && point )
		{
			pointFormat = series.tooltipOptions.pointFormat;
			series.tooltipOptions.pointFormat = pointFormat.replace( '{point.y}', valueFormatter.call( context ) );
			try
			{
				return tooltip.defaultFormatter.call( context, tooltip );
			}
			finally
			{
				series.tooltipOptions.pointFormat = pointFormat;
			}
		}
		return tooltip.defaultFormatter.call( context, tooltip );
	};

	ns.ClientChart = ClientChart;

	/**
	 * Points and series both derive from the library's series class, which tells series from
	 * points in the generated hyperlink scripts.
	 */
	ns.ClientSeries = H.Series;

	// ------------------------------------------------------------------
	// Popup menu of multiple actions
	// ------------------------------------------------------------------

	function addStyles( element, styles )
	{
		if ( styles )
		{
			element.style.cssText += ';' + styles;
		}
	}

	/**
	 * A menu item running its action on the context object.
	 */
	function MenuItem( menu, label, action )
	{
		var item = this,
			element = item.element = doc.createElement( 'div' );
		item.action = action;
		element.style.cssText = 'padding:3px 12px;cursor:pointer;white-space:nowrap';
		element.appendChild( doc.createTextNode( label ) );
		$( element ).click( function ( e )
		{
			e.stopPropagation( );
			item.execute( );
			menu.destory( );
		} ).mouseover( function ( )
		{
			addStyles( element, item.overStyles || 'background-color:#DDE6F4' );
		} ).mouseout( function ( )
		{
			element.style.cssText = item.baseStyles;
			addStyles( element, item.outStyles );
		} );
		item.baseStyles = element.style.cssText;
	}

	MenuItem.prototype = {

		setStyles : function ( styles, overStyles, outStyles )
		{
			addStyles( this.element, styles );
			this.baseStyles = this.element.style.cssText;
			this.overStyles = overStyles;
			this.outStyles = outStyles;
		},

		setTooltip : function ( tooltip )
		{
			this.element.title = tooltip;
		},

		setContextObj : function ( context )
		{
			this.context = context;
		},

		/**
		 * Runs the action with the context object as this.
		 */
		execute : function ( )
		{
			return this.action.call( this.context );
		}
	};

	/**
	 * A menu shown over the chart at the given position of the chart container, the parent of
	 * box. The position may be missing; the menu is then centred.
	 */
	function PopupMenu( box, x, y )
	{
		var element = this.element = doc.createElement( 'div' );
		this.box = box;
		this.x = x;
		this.y = y;
		this.items = [];
		this.needShowingMenu = false;
		this.isChartMenu = false;
		element.style.cssText = 'z-index:99999;background-color:#FFFFFF;border:1px solid #999999;'
				+ 'padding:2px 0;font:12px Arial,sans-serif;color:#333333';
		// Clicks in the menu must not reach the chart
		$( element ).bind( 'mousedown click', function ( e )
		{
			e.stopPropagation( );
		} );
	}

	PopupMenu.prototype = {

		setStyles : function ( styles )
		{
			addStyles( this.element, styles );
		},

		addItem : function ( label, action )
		{
			var item = new MenuItem( this, label, action );
			this.items.push( item );
			return item;
		},

		getItems : function ( )
		{
			return this.items;
		},

		/**
		 * Places the menu in the chart container, kept inside the chart.
		 */
		layout : function ( renderer )
		{
			var element = this.element,
				width,
				height;
			each( this.items, function ( item )
			{
				element.appendChild( item.element );
			} );
			element.style.position = 'absolute';
			element.style.visibility = 'hidden';
			this.box.parentNode.appendChild( element );
			width = element.offsetWidth;
			height = element.offsetHeight;
			element.style.left = Math.max( 0, Math.min( isFinite( this.x ) ? this.x : ( renderer.width - width ) / 2,
					renderer.width - width ) ) + 'px';
			element.style.top = Math.max( 0, Math.min( isFinite( this.y ) ? this.y : ( renderer.height - height ) / 2,
					renderer.height - height ) ) + 'px';
		},

		show : function ( )
		{
			var menu = this;
			if ( PopupMenu.current )
			{
				PopupMenu.current.destory( );
			}
			PopupMenu.current = menu;
			menu.element.style.visibility = 'visible';
			$( doc ).bind( 'mousedown.popupMenu', function ( )
			{
				menu.destory( );
			} ).bind( 'keydown.popupMenu', function ( e )
			{
				if ( e.keyCode === 27 )
				{
					menu.destory( );
				}
			} );
		},

		/**
		 * Removes the menu.
		 */
		destory : function ( )
		{
			var element = this.element;
			if ( element.parentNode )
			{
				element.parentNode.removeChild( element );
			}
			if ( PopupMenu.current === this )
			{
				PopupMenu.current = null;
				$( doc ).unbind( '.popupMenu' );
			}
		}
	};
	PopupMenu.prototype.destroy = PopupMenu.prototype.destory;

	ns.PopupMenu = PopupMenu;

	// ------------------------------------------------------------------
	// Message box
	// ------------------------------------------------------------------

	ns.UIHelper = {

		/**
		 * Shows the message in a box centred in the chart drawing.
		 */
		showMessageBox : function ( message, renderer )
		{
			var label = renderer.label( message, 0, 0 ).attr( {
				fill : '#FFFFE0',
				stroke : '#999999',
				'stroke-width' : 1,
				r : 3,
				padding : 8,
				zIndex : 20
			} ).css( {
				color : '#333333',
				fontSize : '12px'
			} ).add( ),
				box = label.getBBox( );
			label.attr( {
				x : Math.round( ( renderer.width - box.width ) / 2 ),
				y : Math.round( ( renderer.height - box.height ) / 2 )
			} );
			return label;
		}
	};
}( window, Highcharts, jQuery ) );
