// Stand-in for the TI Cloud Agent: serves the agent's own commands and the
// EventBroker sub-module over websockets on loopback, and prints {"port":N}.
// It exits when its standard input closes, that is when its program is gone.
const { WebSocketServer } = require('ws');

const modules = {};
const config = {};
const subModules = {};
const data = {};

const agentCommands = {
    createSubModule: ([name]) => {
        if (!subModuleCommands[name]) {
            throw new Error('Unknown sub-module: ' + name);
        }
        subModules[name] = subModules[name] || serve(subModuleCommands[name]);
        return subModules[name].then(server => ({ port: server.address().port }));
    },
    registerModule: ([name, port]) => { modules[name] = port; },
    addConfigProperty: ([name, value]) => { config[name] = value; },
};

const subModuleCommands = {
    EventBroker: {
        fireEvent: ([name, value], server) => {
            const event = JSON.stringify({ event: name, data: { data: value } });
            server.clients.forEach(client => client.send(event));
        },
        registerData: ([name, value]) => { data[name] = value; },
        fetchData: ([name]) => {
            if (!(name in data)) {
                throw new Error('No data registered under ' + name);
            }
            return { data: data[name] };
        },
    },
};

// Answers each {"command","id","data"} message with {"response"} or {"error"}
function serve(commands) {
    const server = new WebSocketServer({ host: '127.0.0.1', port: 0 });
    server.on('connection', socket => socket.on('message', async text => {
        let id;
        try {
            const message = JSON.parse(text);
            id = message.id;
            const command = commands[message.command];
            if (!command) {
                throw new Error('Unknown command: ' + message.command);
            }
            const result = await command(message.data || [], server);
            socket.send(JSON.stringify(result === undefined ? { response: id } : { response: id, data: result }));
        } catch (e) {
            socket.send(JSON.stringify({ error: id, data: { message: e.message } }));
        }
    }));
    return new Promise(resolve => server.on('listening', () => resolve(server)));
}

serve(agentCommands).then(server => {
    process.stdout.write(JSON.stringify({ port: server.address().port }) + '\n');
});
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
