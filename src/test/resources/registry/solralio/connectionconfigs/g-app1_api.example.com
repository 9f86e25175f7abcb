{"guid": "conn1", "host": "api.example.com", "sandboxHost": "sandbox.example.com", "protocol": "HTTPS", "timeout": "90000"}
