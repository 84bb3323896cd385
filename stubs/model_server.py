#!/usr/bin/env python3
"""A stand-in for an OpenAI-compatible chat-completions server, on 127.0.0.1 at the port given.

Not a model: it computes each reply from the request. When write_page is offered and no write_page
result since the last user message passed the check cleanly, it calls write_page with a page made
from the latest goal: the goal as its title, and a small page that steps through the goal's words
with explainer.timeline. For "Change the page:", it writes the change into the current page from
the prompt. Otherwise it answers {"summary": "..."}.
"""
import html, json, re, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer

PAGE = """<!doctype html><html><head><title>{title}</title><style>
body{{margin:0;padding:16px;background:var(--bg);color:var(--text);font:16px var(--sans);overflow-wrap:anywhere}}
.w{{display:inline-block;margin:4px;padding:4px 8px;border-radius:var(--r);background:var(--surface-2)}}
.on{{background:var(--accent);color:var(--bg)}}
</style></head><body><h1>{title}</h1><div id="words"></div><script>
var words = {words}, box = document.getElementById('words');
words.forEach(function (w) {{ var s = document.createElement('span'); s.className = 'w'; s.textContent = w; box.appendChild(s) }});
explainer.timeline(words.length, function (i) {{ [].forEach.call(box.children, function (s, k) {{ s.className = k <= i ? 'w on' : 'w' }}) }});
</script></body></html>"""


def text(message):
    content = message.get("content") or ""
    return content if isinstance(content, str) else " ".join(p.get("text", "") for p in content)


def page_call(messages):
    goal_message = next(text(m) for m in reversed(messages)
                        if m["role"] == "user" and re.match(r"(Explain with a page|Change the page): ", text(m)))
    kind, goal = re.match(r"(Explain with a page|Change the page): (.*)", goal_message).groups()
    current = re.search(r"```html\n(.*?)\n```", goal_message, re.S)
    if kind == "Change the page" and current:
        change = "<p>%s</p>" % html.escape(goal)
        page = current.group(1)
        page = page.replace("</body>", change + "</body>", 1) if "</body>" in page else page + change
    else:
        words = json.dumps(goal.split()).replace("</", "<\\/")
        page = PAGE.format(title=html.escape(goal), words=words)
    args = {"title": goal, "html": page, "summary": "The goal, one word a step: " + goal}
    return {"role": "assistant", "content": None, "tool_calls": [
        {"id": "call_%d" % len(messages), "type": "function",
         "function": {"name": "write_page", "arguments": json.dumps(args)}}]}


def reply(body):
    messages = body["messages"]
    offered = {t["function"]["name"] for t in body.get("tools") or []}
    last_user = max(i for i, m in enumerate(messages) if m["role"] == "user")
    names = {c["id"]: c["function"]["name"] for m in messages for c in m.get("tool_calls") or []}
    clean = any(m["role"] == "tool" and names.get(m.get("tool_call_id")) == "write_page"
                and text(m).startswith("Passed the check.") and "Fix these" not in text(m)
                for m in messages[last_user:])
    if "write_page" in offered and not clean:
        return page_call(messages), "tool_calls"
    goal = next((re.sub(r"^[^:]*: ", "", text(m).splitlines()[0]) for m in messages if m["role"] == "user"), "")
    return {"role": "assistant", "content": json.dumps({"summary": "Each word of \"%s\" in turn." % goal})}, "stop"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.endswith("/chat/completions"):
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        message, finish = reply(body)
        out = json.dumps({"id": "stub-%d" % time.time_ns(), "object": "chat.completion", "created": int(time.time()),
                          "model": body.get("model", "stub"),
                          "choices": [{"index": 0, "message": message, "finish_reason": finish}],
                          "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0}}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
