{
  "Version": "1.0",
  "Servers": [
    {"Name": "US East", "ServerIPHost": "us-east.vpn.example", "OpenVPNTCPPort": "1194", "OpenVPNSSLPort": "443", "Username": "demo", "Password": "demo"},
    {"Name": "Europe", "ServerIPHost": "eu.vpn.example", "OpenVPNTCPPort": "1194", "OpenVPNSSLPort": "443", "Username": "demo", "Password": "demo"}
  ],
  "Networks": [
    {"Name": "HTTP Default", "Payload": "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]", "TunnelType": 2},
    {"Name": "HTTP Squid", "Payload": "GET http://m.example.com/ HTTP/1.1[crlf]Host: m.example.com[crlf][crlf]CONNECT [host_port] HTTP/1.1[crlf][crlf]", "TunnelType": 2, "ProxySettings": {"Squid": "Default", "Port": "8080"}}
  ],
  "SSLNetworks": [
    {"Name": "SSL SNI", "SNIHost": "m.example.com", "TunnelType": 3}
  ]
}
