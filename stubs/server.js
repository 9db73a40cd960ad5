// Stand-in for the tracking server behind apiUrl and socketUrl: prints what it receives and how.
const http = require('http');
const { WebSocketServer } = require('ws');

const server = http.createServer((request, response) => {
  let body = '';
  request.on('data', (chunk) => (body += chunk));
  request.on('end', () => response.end(console.log(request.method, request.url, body)));
});
new WebSocketServer({ server }).on('connection', (socket, request) =>
  socket.on('message', (message) => console.log('socket', request.url, `${message}`)));
server.listen(process.argv[2] ?? 8080, () => console.log('listening on', server.address().port));
