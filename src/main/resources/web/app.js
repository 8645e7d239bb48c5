// The web chat page: one WebSocket to /chat on this page's host. Frames are JSON objects with a
// type; everything the server sends is shown here, always as text, never as HTML.
(function () {
  'use strict';

  var GUEST_KEY = 'swc.guestId';
  var TOKEN_KEY = 'swc.linkToken';
  var $ = function (id) { return document.getElementById(id); };
  var socket = null;
  var isModerator = false;
  var identity = '';

  var HELP = [
    '/w <name> <text> - whisper to a player or web chatter',
    '/r <text> - reply to your last whisper',
    '/link <code> - link this browser to your Minecraft account (run /webchat link in game)',
    '/unlink - unlink this browser',
    '/nick <name> - choose a guest name',
    '/auth <password> - unlock the chat',
    'Moderators: /mute <name|ip> [duration] [reason], /unmute <name|ip>, /kick <name> [reason],',
    '  /ban <name|ip> [reason], /warn <name> [reason], /rename <guest> <newName>,',
    '  /lockname <guest> [on|off], /lockdown <off|guests|all> [duration] [reason],',
    '  /slowmode <seconds> [duration], /redact <messageId>, /mutes'
  ];

  function send(obj) {
    if (socket && socket.readyState === WebSocket.OPEN) socket.send(JSON.stringify(obj));
  }

  function time(ts) {
    var d = ts ? new Date(ts) : new Date();
    return d.toLocaleTimeString([], { hour: '2-digit', minute: '2-digit' });
  }

  function addLine(cls, text, sender, ts, id) {
    var list = $('messages');
    var li = document.createElement('li');
    if (cls) li.className = cls;
    if (id) li.dataset.id = id;
    var t = document.createElement('span');
    t.className = 'time';
    t.textContent = time(ts);
    li.appendChild(t);
    if (sender) {
      var s = document.createElement('span');
      s.className = 'sender';
      s.textContent = sender;
      li.appendChild(s);
    }
    li.appendChild(document.createTextNode(text));
    if (id && isModerator) addRedactButton(li);
    list.appendChild(li);
    list.scrollTop = list.scrollHeight;
  }

  function addRedactButton(li) {
    var b = document.createElement('button');
    b.className = 'redact';
    b.textContent = 'x';
    b.title = 'Redact ' + li.dataset.id;
    b.addEventListener('click', function () { send({ type: 'redact_message', messageId: li.dataset.id }); });
    li.appendChild(b);
  }

  function showMessage(m) {
    if (m.type === 'system') addLine('system', m.message, null, m.timestamp, m.id);
    else addLine('', m.message, m.sender, m.timestamp, m.id);
  }

  function setIdentity(name, type) {
    if (name) identity = name;
    $('status').textContent = 'You are ' + identity + (type ? ' (' + type + ')' : '');
  }

  function showRoom(r) {
    var parts = [];
    if (r.lockdown && r.lockdown !== 'OFF') {
      parts.push('Lockdown: ' + r.lockdown + (r.lockedBy ? ' by ' + r.lockedBy : '') +
        (r.lockdownReason ? ' - ' + r.lockdownReason : '') +
        (r.lockdownRemainingSeconds > 0 ? ' (' + r.lockdownRemainingSeconds + 's left)' : ''));
    }
    if (r.slowmodeSeconds > 0) {
      parts.push('Slowmode: ' + r.slowmodeSeconds + 's' +
        (r.slowmodeRemainingSeconds > 0 ? ' (' + r.slowmodeRemainingSeconds + 's left)' : ''));
    }
    $('room').textContent = parts.join(' | ');
  }

  function showPlayers(p) {
    var ul = $('players');
    ul.textContent = '';
    (p.players || []).forEach(function (e) {
      var li = document.createElement('li');
      li.textContent = e.displayName + (e.inGame ? (e.web ? ' (game + web)' : ' (game)') : ' (web)');
      li.title = e.mentionName;
      ul.appendChild(li);
    });
    $('player-count').textContent = p.total || 0;
  }

  function handle(m) {
    switch (m.type) {
      case 'serverinfo':
        $('server-name').textContent = m.name;
        document.title = m.name + ' - Web Chat';
        if (m.guestId) localStorage.setItem(GUEST_KEY, m.guestId);
        setIdentity(m.clientIdentity, m.identityType);
        $('auth-form').hidden = !m.requiresPassword;
        $('unlink').hidden = m.identityType !== 'PAIRED';
        break;
      case 'history':
        $('messages').textContent = '';
        (m.messages || []).forEach(showMessage);
        break;
      case 'chat':
      case 'system':
        showMessage(m);
        break;
      case 'delete_message':
        var gone = document.querySelector('#messages li[data-id="' + CSS.escape(m.messageId || m.id) + '"]');
        if (gone) gone.remove();
        break;
      case 'players':
        showPlayers(m);
        break;
      case 'auth':
        if (m.success) { $('auth-form').hidden = true; addLine('system', 'Chat unlocked.'); }
        else addLine('error', m.message || 'Invalid password.');
        break;
      case 'auth_state':
        isModerator = !!m.isModerator;
        $('mod-tools').hidden = !isModerator;
        break;
      case 'room_state':
        showRoom(m);
        break;
      case 'link_result':
        if (!m.success) { addLine('error', m.message); break; }
        if (m.token) localStorage.setItem(TOKEN_KEY, m.token);
        if (m.unlinked) localStorage.removeItem(TOKEN_KEY);
        setIdentity(m.clientIdentity, m.identityType);
        $('unlink').hidden = m.identityType !== 'PAIRED';
        addLine('system', m.unlinked ? 'Unlinked; you are now ' + m.clientIdentity + '.' : 'Linked as ' + m.clientIdentity + '.');
        break;
      case 'rename_result':
        if (m.success) { setIdentity(m.clientIdentity); addLine('system', 'You are now ' + m.clientIdentity + '.'); }
        else addLine('error', m.message);
        break;
      case 'lock_update':
        addLine('system', m.isNameLocked ? 'Your name was locked by a moderator.' : 'Your name was unlocked.');
        break;
      case 'whisper':
        addLine('whisper', m.message, m.from + ' whispers:', m.timestamp);
        break;
      case 'whisper_echo':
        addLine('whisper', m.message, 'To ' + m.target + ':', m.timestamp);
        break;
      case 'whisper_error':
        addLine('error', m.message);
        break;
      case 'error':
        addLine('error', m.message + (m.retryAfterSeconds ? ' (retry in ' + m.retryAfterSeconds + 's)' : ''));
        break;
      case 'system_alert':
        addLine('error', m.message);
        break;
      case 'mod_result':
        if (m.success) addLine('system', 'Done: ' + m.action + (m.target ? ' ' + m.target : '') + (m.level ? ' ' + m.level : '') +
          (m.seconds !== undefined ? ' ' + m.seconds + 's' : '') + (m.newEffectiveName ? ' -> ' + m.newEffectiveName : ''));
        else addLine('error', m.message);
        break;
      case 'mutes_list':
        var rows = [];
        (m.playerMutes || []).forEach(function (p) { rows.push(p.name + ' ' + Math.ceil(p.remainingMs / 1000) + 's (offenses ' + p.offenses + ')'); });
        (m.ipMutes || []).forEach(function (p) { rows.push(p.ip + (p.linkedPlayer ? ' [' + p.linkedPlayer + ']' : '') + ' ' + Math.ceil(p.remainingMs / 1000) + 's (offenses ' + p.offenses + ')'); });
        addLine('system', rows.length ? 'Mutes: ' + rows.join(', ') : 'No active mutes.');
        break;
    }
  }

  function mod(action, fields) {
    fields.type = 'mod_action';
    fields.action = action;
    send(fields);
  }

  // A line starting with / is a command; anything else is chat.
  function submit(text) {
    if (text.charAt(0) !== '/') { send({ type: 'chat', message: text }); return; }
    var w = text.slice(1).split(/\s+/);
    var cmd = w[0].toLowerCase();
    var rest = function (i) { return w.slice(i).join(' '); };
    switch (cmd) {
      case 'help': HELP.forEach(function (h) { addLine('system', h); }); break;
      case 'w': case 'msg': case 'tell': send({ type: 'whisper', target: w[1] || '', message: rest(2) }); break;
      case 'r': case 'reply': send({ type: 'whisper', message: rest(1) }); break;
      case 'link': send({ type: 'link_pair', code: w[1] || '' }); break;
      case 'unlink': send({ type: 'link_unlink' }); break;
      case 'nick': case 'name': send({ type: 'rename', name: w[1] || '' }); break;
      case 'auth': send({ type: 'auth', password: rest(1) }); break;
      case 'mute': mod('mute', { target: w[1], duration: w[2] || '5m', reason: rest(3) }); break;
      case 'unmute': mod('unmute', { target: w[1] }); break;
      case 'kick': case 'ban': case 'warn': mod(cmd, { target: w[1], reason: rest(2) }); break;
      case 'rename': mod('rename', { target: w[1], newName: w[2] }); break;
      case 'lockname': mod('lockname', { target: w[1], locked: (w[2] || 'on').toLowerCase() !== 'off' }); break;
      case 'lockdown': mod('lockdown', { level: w[1] || 'GUESTS', duration: w[2] || '0', reason: rest(3) }); break;
      case 'slowmode': mod('slowmode', { seconds: parseInt(w[1], 10) || 0, duration: w[2] || '0' }); break;
      case 'redact': send({ type: 'redact_message', messageId: w[1] || '' }); break;
      case 'mutes': send({ type: 'get_mutes' }); break;
      default: addLine('error', 'Unknown command. Type /help.');
    }
  }

  function connect() {
    var scheme = location.protocol === 'https:' ? 'wss://' : 'ws://';
    socket = new WebSocket(scheme + location.host + '/chat');
    socket.addEventListener('open', function () {
      send({ type: 'hello', guestId: localStorage.getItem(GUEST_KEY) });
      var token = localStorage.getItem(TOKEN_KEY);
      if (token) send({ type: 'link_resume', token: token });
    });
    socket.addEventListener('message', function (e) {
      try { handle(JSON.parse(e.data)); } catch (err) { /* not a frame of ours */ }
    });
    socket.addEventListener('close', function (e) {
      $('status').textContent = 'Disconnected' + (e.reason ? ': ' + e.reason : '') + '. Reconnecting...';
      setTimeout(connect, 5000);
    });
  }

  $('chat-form').addEventListener('submit', function (e) {
    e.preventDefault();
    var text = $('chat-input').value.trim();
    if (text) submit(text);
    $('chat-input').value = '';
  });
  $('auth-form').addEventListener('submit', function (e) {
    e.preventDefault();
    send({ type: 'auth', password: $('password').value });
  });
  $('link-form').addEventListener('submit', function (e) {
    e.preventDefault();
    send({ type: 'link_pair', code: $('link-code').value.trim() });
    $('link-code').value = '';
  });
  $('unlink').addEventListener('click', function () { send({ type: 'link_unlink' }); });

  connect();
}());
