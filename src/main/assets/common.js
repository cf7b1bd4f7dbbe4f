// Shared script of the local pages: shows the page's name, its parameters and what the app tells
// it, and holds the Common functions that MainActivity calls.
var Common = {
  state: {},
  show: function () {
    var params = {};
    new URLSearchParams(location.search).forEach(function (v, k) { params[k] = v; });
    document.getElementById('params').textContent = JSON.stringify(Object.assign(params, Common.state), null, 1);
  },
  set: function (key, value) { Common.state[key] = value; Common.show(); },
  setDebug: function (v) { Common.set('debug', v); },
  setVersion: function (v) { Common.set('version', v); },
  setBiometrics: function (v) { Common.set('biometrics', v); },
  setBiometricsFlg: function (v) { Common.set('biometricsFlg', v); },
  setUser: function (v) { Common.set('user', v); },
  setToken: function (v) { Common.set('token', v); },
  hideHeader: function () { document.getElementById('name').style.display = 'none'; },
  goBack: function () { history.back(); }
};
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('name').textContent = location.pathname.split('/').pop();
  Common.show();
});
