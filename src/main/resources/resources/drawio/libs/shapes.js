/*
 * Shape painters for draw.io cells, written for this agent. mxCellRenderer.defaultShapes maps a
 * cell's shape name to a constructor (bounds, fill, stroke, strokewidth), or for mxLine (bounds,
 * stroke, strokewidth, vertical), whose prototype paints on a canvas (begin, moveTo, lineTo,
 * curveTo, quadTo, close, rect, ellipse, fill, stroke, fillAndStroke, setFillColor,
 * setStrokeColor, setStrokeWidth, save, restore) or gives the label area of a box.
 */
var mxCellRenderer = { defaultShapes: {} };

function mxShapeInit(shape, bounds, fill, stroke, strokewidth) {
	shape.bounds = bounds;
	shape.fill = fill;
	shape.stroke = stroke;
	shape.strokewidth = strokewidth;
}

/* A shape whose background is its box; subclasses paint a foreground on it. */
function mxBoxShape(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxBoxShape.prototype.paintBackground = function(c, x, y, w, h) {
	c.rect(x, y, w, h);
	c.fillAndStroke();
};

function mxRectangleShape(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxRectangleShape.prototype.paintVertexShape = function(c, x, y, w, h) {
	c.begin();
	c.rect(x, y, w, h);
	c.fillAndStroke();
};
mxCellRenderer.defaultShapes['rectangle'] = mxRectangleShape;

function mxEllipse(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxEllipse.prototype.paintVertexShape = function(c, x, y, w, h) {
	c.begin();
	c.ellipse(x, y, w, h);
	c.fillAndStroke();
};
mxCellRenderer.defaultShapes['ellipse'] = mxEllipse;

/* A line through the middle of the box, vertical or horizontal. */
function mxLine(bounds, stroke, strokewidth, vertical) {
	mxShapeInit(this, bounds, null, stroke, strokewidth);
	this.vertical = vertical;
}
mxLine.prototype.paintVertexShape = function(c, x, y, w, h) {
	c.begin();
	if (this.vertical) {
		c.moveTo(x + w / 2, y);
		c.lineTo(x + w / 2, y + h);
	} else {
		c.moveTo(x, y + h / 2);
		c.lineTo(x + w, y + h / 2);
	}
	c.stroke();
};
mxCellRenderer.defaultShapes['line'] = mxLine;

/* The outline, then (foreground) the front rim of the top. */
function mxCylinder(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxCylinder.prototype.redrawPath = function(c, x, y, w, h, isForeground) {
	var dy = Math.min(h / 2, 15);
	if (isForeground) {
		c.moveTo(x, y + dy);
		c.curveTo(x, y + 2 * dy, x + w, y + 2 * dy, x + w, y + dy);
	} else {
		c.moveTo(x, y + dy);
		c.curveTo(x, y, x + w, y, x + w, y + dy);
		c.lineTo(x + w, y + h - dy);
		c.curveTo(x + w, y + h, x, y + h, x, y + h - dy);
		c.close();
	}
};
mxCellRenderer.defaultShapes['cylinder'] = mxCylinder;

/* A box with a header row and column, drawn over the box background. */
function mxInternalStorage(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxInternalStorage.prototype = Object.create(mxBoxShape.prototype);
mxInternalStorage.prototype.constructor = mxInternalStorage;
mxInternalStorage.prototype.paintForeground = function(c, x, y, w, h) {
	var d = Math.min(w, h) / 5;
	c.begin();
	c.moveTo(x + d, y);
	c.lineTo(x + d, y + h);
	c.moveTo(x, y + d);
	c.lineTo(x + w, y + d);
	c.stroke();
};
mxInternalStorage.prototype.getLabelMargins = function(rect) {
	var d = Math.min(rect.width, rect.height) / 5;
	return { x: d, y: d, width: 0, height: 0 };
};
mxCellRenderer.defaultShapes['internalStorage'] = mxInternalStorage;

/* A straight edge from the first point to the last. */
function mxConnector(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxConnector.prototype.paintEdgeShape = function(c, pts) {
	c.begin();
	c.moveTo(pts[0].getX(), pts[0].getY());
	c.lineTo(pts[pts.length - 1].getX(), pts[pts.length - 1].getY());
	c.stroke();
};
mxCellRenderer.defaultShapes['connector'] = mxConnector;

/* A box whose label sits in its middle half. */
function mxCard(bounds, fill, stroke, strokewidth) {
	mxShapeInit(this, bounds, fill, stroke, strokewidth);
}
mxCard.prototype = Object.create(mxBoxShape.prototype);
mxCard.prototype.constructor = mxCard;
mxCard.prototype.getLabelBounds = function(rect) {
	return { x: rect.x, y: rect.y + rect.height / 4, width: rect.width, height: rect.height / 2 };
};
mxCellRenderer.defaultShapes['card'] = mxCard;
