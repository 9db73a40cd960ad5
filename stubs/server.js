// Stand-in for the tracking server behind apiUrl and socketUrl: prints each HTTP body with its method
// and path, and each WebSocket message with "socket" and the socket's path. PORT sets the port (8080).
const http = require('http');
const { WebSocketServer } = require('ws');

const server = http.createServer((request, response) => {
  let body = '';
  request.on('data', (chunk) => (body += chunk));
  request.on('end', () => response.end(console.log(request.method, request.url, body)));
});
new WebSocketServer({ server }).on('connection', (socket, request) =>
  socket.on('message', (message) => console.log('socket', request.url, `${message}`)));
server.listen(process.env.PORT ?? 8080, () => console.log('listening on', server.address().port));
