#!/usr/bin/env python3
"""Stand-in for the service-call (TS) server that the app calls through RestClient.

Written from the app's own calls only: GET v1/get/list and POST api.php (form fields or a JSON
body). Its data lives in memory, loaded at start from ts_seed.json beside this file; every change
lasts for the server's life. Python 3 standard library only; it listens on 127.0.0.1.

    python3 stubs/ts_server.py [--port N] [--seed FILE]

Point the app at it with -Dservicecall.baseUrl=http://127.0.0.1:N/TS/.
"""
import argparse
import json
import os
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
DATA = {}


def employee(employee_id):
    return next((e for e in DATA["Employees"] if e["EmployeeID"] == int(employee_id)), None)


def document_json(doc):
    customer = next(c for c in DATA["Customers"] if c["CustomerID"] == doc["CustomerID"])
    return {
        "DocumentNumber": doc["DocumentNumber"],
        "DocumentRemarks": doc["DocumentRemarks"],
        "CustomerIdentificationNumber": customer["CustomerIdentificationNumber"],
        "CustomerAddress": customer["CustomerAddress"],
        "DocumentDueDate": doc["DocumentDueDate"],
        "CustomerPhone": customer["CustomerPhone"],
        "CustomerMobile": customer["CustomerMobile"],
        "CustomerEmail": customer["CustomerEmail"],
        "CustomerName": customer["CustomerName"],
        "EmployeeID": doc["EmployeeID"],
        "EmployeeName": employee(doc["EmployeeID"])["EmployeeName"],
    }


def item_name(item_code):
    return next(i["ItemName"] for i in DATA["Items"] if i["ItemCode"] == int(item_code))


def get_list(table):
    columns = {"Employees": ("EmployeeID", "EmployeeName"),
               "Customers": ("CustomerID", "CustomerName"),
               "Items": ("ItemCode", "ItemName")}[table]
    return [{c: row[c] for c in columns} for row in DATA[table]]


def login(form):
    for e in DATA["Employees"]:
        if e["EmployeeMobilePhone"] == form.get("EmployeeMobilePhone") and \
                e["EmployeePassword"] == form.get("EmployeePassword"):
            return {"Error": 0, "EmployeeID": e["EmployeeID"], "EmployeeName": e["EmployeeName"],
                    "EmployeeIsSupper": e["EmployeeIsSupper"]}
    return {"Error": 1}


def unclosed_documents(form):
    user = employee(form["EmployeeID"])
    docs = [d for d in DATA["Documents"] if not d["Closed"] and
            (user["EmployeeIsSupper"] or d["EmployeeID"] == user["EmployeeID"])]
    lines = [{"DocumentNumber": d["DocumentNumber"],
              "DocumentLineNumber": line["DocumentLineNumber"],
              "DocumentLineQuantity": line["DocumentLineQuantity"],
              "DocumentLineDescription": line["DocumentLineDescription"],
              "ItemName": item_name(line["ItemCode"])}
             for d in docs for line in d["Lines"]]
    return {"Documents": [document_json(d) for d in docs], "DocumentLines": lines}


def closed_documents(form):
    return {"Documents": [document_json(d) for d in DATA["Documents"]
                          if d["Closed"] and d["EmployeeID"] == int(form["EmployeeID"])]}


def find_document(number):
    return next((d for d in DATA["Documents"] if d["DocumentNumber"] == int(number)), None)


def change_owner(form):
    doc = find_document(form["DocumentNumber"])
    if doc is None or employee(form["NewOwnerID"]) is None:
        return {"Error": 1}
    doc["EmployeeID"] = int(form["NewOwnerID"])
    return {"Error": 0}


def add_call(body):
    header = body["document"]
    if employee(header["employeeID"]) is None or not body["documentLines"]:
        return {"Error": 1}
    due = datetime.strptime(header["dueDate"], "%Y-%m-%d %H:%M:%S")
    lines = [{"DocumentLineNumber": n, "ItemCode": int(line["itemID"]), "DocumentLineQuantity": 1,
              "DocumentLineDescription": line["itemDescription"]}
             for n, line in enumerate(body["documentLines"], 1)]
    DATA["Documents"].append({
        "DocumentNumber": max(d["DocumentNumber"] for d in DATA["Documents"]) + 1,
        "CustomerID": int(header["customerID"]), "EmployeeID": int(header["employeeID"]),
        "DocumentDueDate": due.strftime("%d/%m/%Y"),
        "DocumentRemarks": header["comments"], "Closed": False, "Lines": lines})
    return {"Error": 0}


def close_call(body):
    doc = find_document(body["documentNumber"])
    if doc is None or doc["Closed"]:
        return {"Error": 1}
    doc.update(Closed=True, CustomerEmail=body["customerEmail"], SentLines=body["documentLines"],
               Extensions=body["documentExtensions"])
    return {"Error": 0}


FORM_ACTIONS = {"login": login, "getUnclosedDocuments": unclosed_documents,
                "getClosedDocuments": closed_documents, "changeOwner": change_owner}
JSON_ACTIONS = {"addCall": add_call, "closeCall": close_call}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        table = parse_qs(url.query).get("tableName", [""])[0]
        if not url.path.endswith("/v1/get/list") or table not in ("Employees", "Customers", "Items"):
            return self.answer(404, {"Error": 1})
        with LOCK:
            self.answer(200, get_list(table))

    def do_POST(self):
        if not urlparse(self.path).path.endswith("/api.php"):
            return self.answer(404, {"Error": 1})
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            if self.headers.get("Content-Type", "").startswith("application/json"):
                body = json.loads(raw)
                action = JSON_ACTIONS[body["action"]]
            else:
                body = {k: v[0] for k, v in parse_qs(raw).items()}
                action = FORM_ACTIONS[body["action"]]
            with LOCK:
                result = action(body)
        except (KeyError, ValueError, TypeError, StopIteration):
            return self.answer(400, {"Error": 1})
        self.answer(200, result)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "ts_seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
