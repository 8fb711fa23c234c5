// The client-side functions that the pages and the HTML of the server classes call.

// A submit button labelled label that posts name=value (nothing when name is empty).
function getInputButton(label, name, value) {
  document.write('<BUTTON type="submit"' + (name ? ' name="' + name + '" value="' + value + '"' : '') + '>' + label + '</BUTTON>');
}

// Submits the form with its cOp field set to op.
function doSubmit(form, op) {
  form.cOp.value = op;
  form.submit();
}

function openPrintFriendly(url) {
  window.open(url, 'printFriendly');
}

function redirPage_b(url) {
  location.href = url;
}

// Opens url in a small window; with wait, it is requested and answered before the script goes on.
function jsPopup(url, wait) {
  if (!wait) { window.open(url, 'popup', 'width=400,height=200'); return; }
  var request = new XMLHttpRequest();
  request.open('GET', url, false);
  request.send();
}

// Shows the content of the message form as it will be shown.
function doPreview() {
  var w = window.open('', 'preview', 'width=600,height=300');
  w.document.write(document.forms[0].content.value);
  w.document.close();
}

// Tells whether an address that the user types matches the local IP patterns (a.b.c.d, a.b.c.*, a.b.c.d/n).
function previewIPs(patterns) {
  var ip = prompt('Client address to test:', '');
  if (!ip) return;
  var num = function (a) {
    var p = a.split('.'), n = 0;
    for (var i = 0; i < 4; i++) n = n * 256 + parseInt(p[i], 10);
    return p.length == 4 ? n : NaN;
  };
  var lines = patterns.split('\n');
  for (var i = 0; i < lines.length; i++) {
    var l = lines[i].replace(/^\s+|\s+$/g, '');
    if (!l || l.charAt(0) == '#') continue;
    var s = l.indexOf('/'), hit;
    if (s != -1) {
      var bits = parseInt(l.substring(s + 1), 10), div = Math.pow(2, 32 - bits);
      hit = Math.floor(num(ip) / div) == Math.floor(num(l.substring(0, s)) / div);
    } else {
      hit = new RegExp('^' + l.replace(/\./g, '\\.').replace(/\*/g, '\\d{1,3}') + '$').test(ip);
    }
    if (hit) { alert(ip + ' is local: it matches ' + l); return; }
  }
  alert(ip + ' is not local');
}

// The action cell of a worklist row: the actions that the user's rights and the study's state allow.
function comboWrite(rights, pname, uid, nimg, withinMaxStat, editable, local, lockedBy, redir, dotcomHost, localHost,
                    sessionId, changed, myLock, folder, folderUpdatable) {
  var base = redir && dotcomHost ? dotcomHost : localHost;
  var parent = redir && dotcomHost && sessionId ? '&ParentSession=' + sessionId : '';
  var html = [];
  if (rights.indexOf('O') != -1 && parseInt(nimg, 10) > 0)
    html.push('<A href="' + base + '/cases/getpbs.jsp?cGr=' + uid + parent + '" title="Open ' + pname + '">Open</A>');
  if (rights.indexOf('R') != -1 || rights.indexOf('T') != -1)
    html.push('<A href="' + base + '/cases/reportview.jsp?cGr=' + uid + parent + '">Report</A>');
  if (rights.indexOf('E') != -1 && editable && withinMaxStat && local && (!lockedBy || myLock))
    html.push('<A href="' + base + '/cases/reportview.jsp?cGr=' + uid + '&cOp=Edit' + parent + '">Edit</A>');
  if (!local) html.push('remote');
  if (lockedBy) html.push(myLock ? 'locked by you' : 'locked by ' + lockedBy);
  if (changed) html.push('<B>changed</B>');
  if (folder) html.push(folderUpdatable ? 'in folder' : 'fixed in folder');
  document.write(html.join(' | '));
}
