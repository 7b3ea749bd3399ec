/*
 * The online page's side of OnlineTransport. It keeps one socket to the match server under the
 * endpoint's /v1/ path and posts each server message to ChromaNative as the JSON string that
 * OnlineTransport.receive expects.
 */
(function () {
  'use strict';
  var endpoint = '';
  var version = '';
  var socket = null;
  var loaded = false;
  var closed = false;

  function post(message) {
    ChromaNative.post(JSON.stringify(message));
  }

  function send(message) {
    if (socket && socket.readyState === 1) socket.send(JSON.stringify(message));
  }

  function stop(reason) {
    if (closed) return;
    closed = true;
    post({t: 'stopped', reason: String(reason).slice(0, 160)});
    if (socket) socket.close(1000, 'stopped');
  }

  function relay(raw) {
    var m;
    try {
      m = JSON.parse(raw);
    } catch (e) {
      stop('The match server sent data that could not be read.');
      return;
    }
    if (m.t === 'status' && m.final) stop(m.text);
    else if (m.t === 'status') post({t: 'status', text: String(m.text).slice(0, 160)});
    else if (m.t === 'lobby') post({t: 'lobby', code: m.code, side: m.side, players: m.players, ready: [!!m.ready[0], !!m.ready[1]]});
    else if (m.t === 'match') post({t: 'match', seed: String(m.seed), difficulty: m.difficulty, side: m.side});
    else if (m.t === 'frame') post({t: 'frame', n: m.n, a: m.a});
    else if (m.t === 'checksum') post({t: 'checksum', n: m.n, h: m.h});
    else if (m.t === 'stopped') stop(m.reason || 'The other player left the match.');
  }

  window.ChromaOnline = {
    init: function (options) {
      endpoint = String(options.endpoint);
      version = String(options.version);
      if (loaded) return;
      loaded = true;
      post({t: 'loaded'});
    },
    begin: function (mode, code) {
      if (socket || closed) return;
      post({t: 'status', text: 'Connecting to the match server\u2026'});
      socket = new WebSocket(endpoint.replace(/^https:/, 'wss:') + '/v1/play?version=' + encodeURIComponent(version));
      socket.onopen = function () { send({t: mode, code: code}); };
      socket.onmessage = function (event) { relay(event.data); };
      socket.onerror = function () { stop('The match server could not be reached.'); };
      socket.onclose = function () { stop('The connection to the match server closed.'); };
    },
    ready: function (value) { send({t: 'ready', value: !!value}); },
    sendFrame: function (n, actions) { send({t: 'frame', n: n, a: actions}); },
    sendChecksum: function (n, hash) { send({t: 'checksum', n: n, h: hash}); },
    close: function (reason) {
      if (closed) return;
      closed = true;
      send({t: 'leave', reason: String(reason)});
      if (socket) socket.close(1000, 'left');
    }
  };
})();
