{"guid": "9a7e4b10-conn1", "host": "api.example.com", "sandboxHost": "sandbox.example.com", "protocol": "HTTPS", "timeout": "30000", "createdBy": "portal-admin"}
