// Page script of the entry, word and word-list pages. Java calls these functions through
// loadUrl("javascript:..."); they answer through the "welverix" interface (JSHelper).

function Bounds(e)
{
	// {x, y, width, height} in CSS pixels, relative to the visible part of the page
	var r = e.getBoundingClientRect();
	return [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)];
}

// Add-to-group animation of a kanji page
function GetKanjiCharBounds()
{
	var e = document.getElementById('kanji');
	if (e) welverix.OnKBounds(Bounds(e));
}

// Add-to-group animation of word i (the word list), or of the word page's word (i = 0)
function GetTangoJTextBounds(i)
{
	var e = document.getElementById('tj' + i) || document.getElementById('tjtext');
	if (e) welverix.OnTBounds(i, Bounds(e));
}

// Speech highlight: cls 'hl' sets it, '' clears it
function ttshl(id, cls)
{
	var e = document.getElementById(id);
	if (e) e.className = cls;
}

function Esc(s)
{
	var d = document.createElement('div');
	d.textContent = s;
	return d.innerHTML;
}

// s comes with line breaks as <br/> (Util.JSEncode); the rest is shown as text
function ReplaceNote(s)
{
	var e = document.getElementById('notetext');
	if (e) e.innerHTML = s.split('<br/>').map(Esc).join('<br/>');
}

function DeleteNote()
{
	var e = document.getElementById('notetext');
	if (e) e.innerHTML = '(add a note)';
}

// Word pop-up: tp(id) shows Compounds.LoadOne(id); tpaway() closes it
function tp(id)
{
	tpaway();
	var d = document.createElement('div');
	d.id = 'tpopup';
	d.innerHTML = welverix.FetchTango(id);
	d.onclick = function () { tpaway(); welverix.OnTPOff(); };
	document.body.appendChild(d);
}

function tpaway()
{
	var d = document.getElementById('tpopup');
	if (d) d.parentNode.removeChild(d);
}
