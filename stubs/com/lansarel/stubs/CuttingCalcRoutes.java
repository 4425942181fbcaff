// Stands in for the backend's cutting calculator: /api/v1/cutting-calc tells a group chat whether
// the calculator is on for that group (it is for every group the caller belongs to), and
// /cutting.html serves the calculator page itself — sheets and parts in, a packing of the parts
// onto as few sheets as it finds, drawn on a canvas. The page talks to the app through the
// LansarelCuttingBridge object and window.lansarelRequestLeave().
package com.lansarel.stubs;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Group;

final class CuttingCalcRoutes {

    private CuttingCalcRoutes() {}

    static void register(LansarelStubServer s) {
        s.route("GET", "/api/v1/cutting-calc", x -> {
            Group g = memberGroup(x);
            return LansarelStubServer.ok(new JSONObject().put("enabled", true).put("groupId", g.id));
        });
        s.route("GET", "/cutting.html", x -> {
            Group g = memberGroup(x);
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody(PAGE.replace("__GROUP__", g.id.replace("<", "").replace("&", "")));
        });
    }

    private static Group memberGroup(Exchange x) throws ApiError {
        Account me = x.account();
        Group g = x.state.groups.get(x.query("groupId"));
        if (g == null) throw new ApiError(404, "group_not_found");
        if (!g.members.contains(me.phone)) throw new ApiError(403, "not_in_group");
        return g;
    }

    private static final String PAGE = "<!doctype html>\n"
            + "<html lang=\"ru\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<title>Раскрой</title>"
            + "<style>body{font-family:sans-serif;margin:8px}textarea{width:100%;height:8em}"
            + "canvas{border:1px solid #999;margin:4px 0;max-width:100%}</style></head><body>"
            + "<h3>Раскрой листов · группа __GROUP__</h3>"
            + "<label>Лист, мм: <input id=\"sw\" value=\"2750\" size=\"5\"> × <input id=\"sh\" value=\"1830\" size=\"5\"></label> "
            + "<label>Пропил, мм: <input id=\"kerf\" value=\"4\" size=\"2\"></label>"
            + "<p>Детали — по строке: ширина высота количество</p>"
            + "<textarea id=\"parts\">600 400 4\n1200 300 2</textarea>"
            + "<p><button onclick=\"run()\">Рассчитать</button> <button onclick=\"leave()\">Закрыть</button></p>"
            + "<div id=\"out\"></div><div id=\"sheets\"></div>"
            + "<script>\n"
            + "var dirty=false;document.getElementById('parts').oninput=function(){dirty=true;};\n"
            + "function parts(){var r=[];document.getElementById('parts').value.split('\\n').forEach(function(l){"
            + "var a=l.trim().split(/\\s+/).map(Number);if(a.length>=2&&a[0]>0&&a[1]>0){for(var i=0;i<(a[2]||1);i++)r.push({w:a[0],h:a[1]});}});"
            + "return r.sort(function(p,q){return q.h-p.h||q.w-p.w;});}\n"
            + "function pack(W,H,k,list){var sheets=[],bad=[];list.forEach(function(p){"
            + "if(p.w>W||p.h>H){if(p.h<=W&&p.w<=H){p={w:p.h,h:p.w};}else{bad.push(p);return;}}"
            + "var put=false;for(var s=0;s<sheets.length&&!put;s++)put=place(sheets[s],W,H,k,p);"
            + "if(!put){var ns={shelves:[],parts:[]};sheets.push(ns);place(ns,W,H,k,p);}});return {sheets:sheets,bad:bad};}\n"
            + "function place(s,W,H,k,p){for(var i=0;i<s.shelves.length;i++){var sh=s.shelves[i];"
            + "if(p.h<=sh.h&&sh.x+p.w<=W){s.parts.push({x:sh.x,y:sh.y,w:p.w,h:p.h});sh.x+=p.w+k;return true;}}"
            + "var y=s.shelves.length?s.shelves[s.shelves.length-1].y+s.shelves[s.shelves.length-1].h+k:0;"
            + "if(y+p.h>H)return false;s.shelves.push({y:y,h:p.h,x:p.w+k});s.parts.push({x:0,y:y,w:p.w,h:p.h});return true;}\n"
            + "function run(){var W=+sw.value,H=+sh.value,k=+kerf.value||0,res=pack(W,H,k,parts()),used=0;"
            + "res.sheets.forEach(function(s){s.parts.forEach(function(p){used+=p.w*p.h;});});"
            + "var area=res.sheets.length*W*H;out.textContent='Листов: '+res.sheets.length+' · использование: '"
            + "+(area?Math.round(used*100/area):0)+'%'+(res.bad.length?' · не помещаются: '+res.bad.length:'');"
            + "sheets.innerHTML='';res.sheets.forEach(function(s){var c=document.createElement('canvas'),f=300/W;"
            + "c.width=300;c.height=Math.round(H*f);var g=c.getContext('2d');g.strokeStyle='#1565c0';"
            + "s.parts.forEach(function(p){g.fillStyle='#bbdefb';g.fillRect(p.x*f,p.y*f,p.w*f,p.h*f);g.strokeRect(p.x*f,p.y*f,p.w*f,p.h*f);});"
            + "sheets.appendChild(c);});dirty=false;}\n"
            + "function leave(){if(window.LansarelCuttingBridge)LansarelCuttingBridge.close();}\n"
            + "window.lansarelRequestLeave=function(){if(dirty&&!confirm('Выйти без расчёта?'))return 'stay';leave();return 'ok';};\n"
            + "run();\n"
            + "</script></body></html>\n";
}
